/*
 * Converts one Feature into DatasetColumns, a set of named float, categorical or text columns
 * built from a JSON field name and settings from a JSON object. Each subclass of the sealed
 * FeatureMapper picks one column shape: plain floats, a categorical string, one-hot floats, or
 * text. The three string-based subclasses first pass the feature through serialize, which turns
 * its value into a string or null. A null value is replaced by the configured default. When
 * use_undefined is set, a "name=UNDEFINED" indicator column of 1.0 or 0.0 is also added.
 */
package com.jetbrains.ml.tools.model.catboost

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.tools.model.DatasetColumns
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale

sealed class FeatureMapper(
  protected val jsonFieldName: String,
  jsonObject: JsonObject? = null,
) {
  /**
   * Comes from the optional "precision" key. It is null when that key is absent or no JSON object
   * is given, as for StringToOneHot, so serializing a Double or Float then fails the require
   * below.
   */
  private val precision: Int? = jsonObject?.getPrecision()

  /**
   * Returns null for a null value. Floating values use Locale.ROOT so the decimal separator is
   * always '.'; with precision 2, 3.14159 becomes "3.14".
   */
  protected fun serialize(feature: Feature): String? {
    return when (val type = feature.declaration.type.nonNullable) {
      FeatureValueType.Double -> {
        val rawValue = feature.value as Double?
        require(precision != null) { "Precision for $jsonFieldName must be specified, because it will be serialized" }
        rawValue?.let {
          "%.${precision}f".format(Locale.ROOT, it)
        }
      }

      FeatureValueType.Float -> {
        val rawValue = feature.value as Float?
        require(precision != null) { "Precision for $jsonFieldName must be specified, because it will be serialized" }
        rawValue?.let {
          "%.${precision}f".format(Locale.ROOT, it)
        }
      }

      is FeatureValueType.Enum -> {
        val rawValue = feature.value as Enum<*>?
        rawValue?.name
      }

      // The safe cast yields null instead of throwing when the value is not a Class.
      FeatureValueType.Class -> {
        (feature.value as? Class<*>)?.name
      }

      else -> {
        // These types fall back to toString; any other type is rejected.
        if (type is FeatureValueType.Categorical || type == FeatureValueType.Text || type == FeatureValueType.Boolean || type == FeatureValueType.Int || type == FeatureValueType.Long) {
          feature.value?.toString()
        }
        else {
          error("Feature $feature expected to be serializable")
        }
      }
    }
  }

  /**
   * Both fields are read once at construction and are null when the key is missing or the JSON
   * object is null; the checks happen only when addUndefinedColumn runs.
   */
  private val useUndefined: Boolean? = jsonObject?.get("use_undefined")?.jsonPrimitive?.boolean
  private val defaultFloat: Float? = jsonObject?.get("default")?.jsonPrimitive?.floatOrNull

  /**
   * Even for a non-null value, use_undefined must be present. Example: value null, default -1 and
   * use_undefined true give {name: -1.0, name=UNDEFINED: 1.0}; value 5 adds only name=UNDEFINED
   * 0.0 here.
   */
  fun MutableMap<String, Float>.addUndefinedColumn(value: Any?) {
    if (value == null) {
      val defaultFloat = defaultFloat
      require(defaultFloat != null) { "$jsonFieldName should have default float" }
      this[jsonFieldName] = defaultFloat
    }
    val useUndefined = useUndefined
    require(useUndefined != null) { "$jsonFieldName should have use_undefined flag" }
    if (useUndefined) {
      this += "$jsonFieldName=UNDEFINED" to if (value == null) 1.0f else 0.0f
    }
  }

  abstract fun withFeature(feature: Feature): DatasetColumns

  class NumericalToFloat(
    jsonFieldName: String,
    jsonObject: JsonObject,
  ) : FeatureMapper(jsonFieldName, jsonObject) {
    /**
     * true maps to 1.0 and false to 0.0; the undefined handling is shared with numbers.
     */
    fun createColumnsFromBoolean(value: Boolean?): DatasetColumns =
      DatasetColumns.ofNumerical {
        if (value != null) {
          put(jsonFieldName, if (value) 1.0f else 0.0f)
        }
        addUndefinedColumn(value)
      }

    /**
     * Converting to Float can lose precision for large Long or Double values.
     */
    fun createColumnsFromNumber(value: Number?): DatasetColumns = DatasetColumns.ofNumerical {
      if (value != null) {
        put(jsonFieldName, value.toFloat())
      }
      addUndefinedColumn(value)
    }

    override fun withFeature(feature: Feature): DatasetColumns {
      return when(feature.declaration.type.nonNullable) {
        FeatureValueType.Boolean -> {
          createColumnsFromBoolean(feature.value as Boolean?)
        }

        FeatureValueType.Double -> {
          createColumnsFromNumber(feature.value as Double?)
        }

        FeatureValueType.Float -> {
          createColumnsFromNumber(feature.value as Float?)
        }

        FeatureValueType.Int -> {
          createColumnsFromNumber(feature.value as Int?)
        }

        FeatureValueType.Long -> {
          createColumnsFromNumber(feature.value as Long?)
        }

        else -> error("Feature $feature expected to be numerical")
      }
    }
  }

  class StringToCategorical(
    jsonFieldName: String,
    jsonObject: JsonObject,
  ) : FeatureMapper(jsonFieldName, jsonObject) {
    /**
     * getValue throws when "default" or "use_undefined" is missing, so this mapper fails at
     * construction rather than on first use.
     */
    private val defaultValue: String = jsonObject.getDefaultString()
    private val useUndefined: Boolean = jsonObject.getUseUndefined()

    /**
     * Example: null with default "none" and use_undefined true gives categorical {name: "none"}
     * and numerical {name=UNDEFINED: 1.0}.
     */
    fun createColumns(value: String?): DatasetColumns {
      val numerical = buildMap<String, Float> {
        if (useUndefined) {
          put("$jsonFieldName=UNDEFINED", if (value == null) 1.0f else 0.0f)
        }
      }
      val categorical = buildMap<String, String> {
        if (value != null) {
          put(jsonFieldName, value)
        }
        else {
          put(jsonFieldName, defaultValue)
        }
      }

      return DatasetColumns(numerical, categorical)
    }

    override fun withFeature(feature: Feature): DatasetColumns {
      val serialised = serialize(feature)
      return createColumns(serialised)
    }
  }

  class StringToOneHot(
    jsonFieldName: String,
    possibleValues: List<String>,
  ) : FeatureMapper(jsonFieldName, null) {
    /**
     * "UNDEFINED" and "OTHER" are reserved markers that enable extra columns instead of becoming
     * categories.
     */
    private val categories: List<String> = possibleValues.filter { it != "UNDEFINED" && it != "OTHER" }
    private val putUndefined = possibleValues.contains("UNDEFINED")
    private val putOther = possibleValues.contains("OTHER")

    override fun withFeature(feature: Feature): DatasetColumns {
      return createColumns(serialize(feature))
    }

    /**
     * Example: categories [a, b] with both markers and value "c" give a=0, b=0, UNDEFINED=0,
     * OTHER=1. A null value sets both UNDEFINED and OTHER to 1, since null is not in categories.
     */
    fun createColumns(value: String?): DatasetColumns {
      return DatasetColumns.ofNumerical {
        for (category in categories) {
          put(
            "$jsonFieldName=$category",
            if (value == category) 1.0f else 0.0f
          )
        }
        if (putUndefined) {
          put("$jsonFieldName=UNDEFINED", if (value == null) 1.0f else 0.0f)
        }

        if (putOther) {
          put("$jsonFieldName=OTHER", if (categories.contains(value)) 0.0f else 1.0f)
        }
      }
    }
  }

  class TextToText(
    jsonFieldName: String,
    jsonObject: JsonObject,
  ) : FeatureMapper(jsonFieldName, jsonObject) {
    private val defaultValue: String = jsonObject.getDefaultString()
    private val useUndefined: Boolean = jsonObject.getUseUndefined()

    fun createColumns(value: String?): DatasetColumns {
      val numerical = buildMap<String, Float> {
        if (useUndefined) {
          put("$jsonFieldName=UNDEFINED", if (value == null) 1.0f else 0.0f)
        }
      }
      val text = buildMap<String, String> {
        if (value != null) {
          put(jsonFieldName, value)
        }
        else {
          put(jsonFieldName, defaultValue)
        }
      }

      // The named argument puts the map into the text slot instead of the categorical one.
      return DatasetColumns(numerical, text = text)
    }

    override fun withFeature(feature: Feature): DatasetColumns {
      val serialized = serialize(feature)
      return createColumns(serialized)
    }
  }
}

/**
 * require rejects a default that is a JSON number or boolean rather than a string.
 */
private fun JsonObject.getDefaultString(): String {
  val value = getValue("default").jsonPrimitive
  require(value.isString)
  return value.content
}

private fun JsonObject.getUseUndefined(): Boolean {
  val value = getValue("use_undefined").jsonPrimitive
  return value.boolean
}

/**
 * A missing key gives null, but a present value that is not an integer makes int throw.
 */
private fun JsonObject.getPrecision(): Int? {
  return get("precision")?.jsonPrimitive?.int
}
