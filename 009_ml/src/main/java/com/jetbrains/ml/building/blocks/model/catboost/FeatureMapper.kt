/*
 * Turns one raw feature value into named model input columns, following a per-feature JSON
 * description. Each subclass reads its JSON keys when it is constructed, so a missing required key
 * fails early through getValue. withFeatureDeclaration is called once per feature and picks a
 * converter from the declared value type. The converter it returns is then applied to each value.
 * String-based mappers first turn the value into text through serialize. NumericalToFloat and
 * BinaryToFloat write floats directly and then call the shared handleNull, which adds the default
 * value and the undefined indicator.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import com.jetbrains.ml.building.blocks.model.classical.DatasetColumns
import com.jetbrains.ml.building.blocks.model.classical.DatasetColumns.Companion.ofNumerical
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import com.jetbrains.ml.features.api.feature.FeatureValueType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale

/**
 * The "default" key is required here. The require call rejects a non-string primitive, for example
 * the number 5.
 */
private val JsonObject.defaultString: String
    get() = "default".let {
        getValue(it).jsonPrimitive.also { require(it.isString) }.content
    }

/**
 * The "use_undefined" key is required here. The boolean conversion throws when its content is not
 * a JSON boolean.
 */
private val JsonObject.useUndefined: Boolean
    get() = "use_undefined".let {
        getValue(it).jsonPrimitive.boolean
    }

/**
 * This value is null when the key is absent. It throws when the key is present but does not hold
 * an integer.
 */
private val JsonObject.precision: Int?
    get() = "precision".let {
        this[it]?.jsonPrimitive?.int
    }

internal sealed class FeatureMapper(
    internal val jsonFieldName: String,
    jsonObject: JsonObject
) {
    /**
     * Precision is needed only when a Double or Float value is turned into text, and serialize
     * checks for it at that point.
     */
    private val precision: Int? = getPrecision(jsonObject)
    /**
     * Both fields are optional here. handleNull requires useUndefined on every call, and requires
     * defaultFloat only when the value is null.
     */
    private val useUndefined: Boolean? = jsonObject["use_undefined"]?.jsonPrimitive?.boolean
    /**
     * floatOrNull also yields null when "default" holds non-numeric text.
     */
    private val defaultFloat: Float? = jsonObject["default"]?.jsonPrimitive?.floatOrNull

    /**
     * The declaration fixes the value type once per feature. An unsupported type fails here, not
     * later when values are converted.
     */
    abstract fun withFeatureDeclaration(featureDeclaration: FeatureDeclaration<*>): (Any?) -> DatasetColumns

    internal class StringToOneHot(jsonFieldName: String, jsonObject: JsonObject) :
        FeatureMapper(jsonFieldName, jsonObject) {
        private val possibleValues = jsonObject.getValue("values").jsonArray.map { it.jsonPrimitive.content }
        /**
         * The two reserved markers are never treated as ordinary categories. Each gets its own
         * indicator column instead.
         */
        private val categories: List<String> = possibleValues.filter { it != "UNDEFINED" && it != "OTHER" }
        private val putUndefined = possibleValues.contains("UNDEFINED")
        private val putOther = possibleValues.contains("OTHER")

        override fun withFeatureDeclaration(featureDeclaration: FeatureDeclaration<*>): (Any?) -> DatasetColumns {
            val serialiser = serialize(featureDeclaration)
            return { value -> createColumns(serialiser(value)) }
        }

        /**
         * Example: values are ["a","b","OTHER"] and the value is "c". The result is field=a 0,
         * field=b 0 and field=OTHER 1. A null value is also not in categories, so OTHER is 1 for
         * null too, and UNDEFINED is 1 as well when it is listed.
         */
        fun createColumns(value: String?) = ofNumerical {
            categories.forEach {
                put("$jsonFieldName=$it", if (value == it) 1.0f else 0.0f)
            }
            if (putUndefined) put("$jsonFieldName=UNDEFINED", if (value == null) 1.0f else 0.0f)
            if (putOther) put("$jsonFieldName=OTHER", if (value !in categories) 1.0f else 0.0f)
        }
    }

    internal class TextToText(
        jsonFieldName: String,
        jsonObject: JsonObject
    ) : FeatureMapper(jsonFieldName, jsonObject) {
        private val default: String = getDefaultString(jsonObject)
        private val useUndefined: Boolean = getUseUndefined(jsonObject)
        /**
         * The text column is always present. A null value falls back to default, and the UNDEFINED
         * indicator is 1 only when use_undefined is true.
         */
        fun createColumns(value: String?) = DatasetColumns(
            buildMap {
                if (useUndefined) put("$jsonFieldName=UNDEFINED", if (value == null) 1.0f else 0.0f)
            },
            text = buildMap {
                if (value != null) put(jsonFieldName, value)
                else put(jsonFieldName, default)
            }
        )

        override fun withFeatureDeclaration(featureDeclaration: FeatureDeclaration<*>): (Any?) -> DatasetColumns {
            val serialiser = serialize(featureDeclaration)
            return { value -> createColumns(serialiser(value)) }
        }
    }

    internal class StringToCategorical(
        jsonFieldName: String,
        jsonObject: JsonObject
    ) : FeatureMapper(jsonFieldName, jsonObject) {
        private val default: String = getDefaultString(jsonObject)
        private val useUndefined: Boolean = getUseUndefined(jsonObject)

        /**
         * This works like TextToText, except that the string goes into the categorical map, with
         * null replaced by default.
         */
        fun createColumns(value: String?) = DatasetColumns(
            buildMap {
                if (useUndefined) put("$jsonFieldName=UNDEFINED", if (value == null) 1.0f else 0.0f)
            },
            categorical = buildMap {
                if (value != null) put(jsonFieldName, value)
                else put(jsonFieldName, default)
            }
        )

        override fun withFeatureDeclaration(featureDeclaration: FeatureDeclaration<*>): (Any?) -> DatasetColumns {
            val serialiser = serialize(featureDeclaration)
            return { value -> createColumns(serialiser(value)) }
        }
    }

    internal class NumericalToFloat(
        jsonFieldName: String,
        jsonObject: JsonObject
    ) : FeatureMapper(jsonFieldName, jsonObject) {
        /**
         * The closure writes value.toFloat() under the field name, then hands the value to
         * handleNull.
         */
        fun createColumnsFromNumber(value: Number?) =
            ofNumerical(FeatureMapperNumericalToFloatCreateColumnsFromNumberClosure(value, this))

        fun createColumnsFromBoolean(value: Boolean?) =
            ofNumerical(FeatureMapperNumericalToFloatCreateColumnsFromBooleanClosure(value, this))

        override fun withFeatureDeclaration(featureDeclaration: FeatureDeclaration<*>): (Any?) -> DatasetColumns {
            // The branch is chosen on the non-nullable type, so nullable declarations share it.
            // The cast inside each lambda throws when a value does not match the declared type.
            return when (featureDeclaration.type.nonNullable) {
                FeatureValueType.Boolean -> {
                    {
                        value ->
                        @Suppress("UNCHECKED_CAST")
                        createColumnsFromBoolean(value as Boolean?)
                    }
                }
                FeatureValueType.Double -> {
                    {
                        value ->
                        @Suppress("UNCHECKED_CAST")
                        createColumnsFromNumber(value as Double?)
                    }
                }
                FeatureValueType.Float -> {
                    {
                        value ->
                        @Suppress("UNCHECKED_CAST")
                        createColumnsFromNumber(value as Float?)
                    }
                }
                FeatureValueType.Int -> {
                    {
                        value ->
                        @Suppress("UNCHECKED_CAST")
                        createColumnsFromNumber(value as Int?)
                    }
                }
                FeatureValueType.Long -> {
                    {
                        value ->
                        @Suppress("UNCHECKED_CAST")
                        createColumnsFromNumber(value as Long?)
                    }
                }
                else -> error("Feature $featureDeclaration expected to be numerical")
            }
        }
    }

    internal class BinaryToFloat(
        jsonFieldName: String,
        jsonObject: JsonObject
    ) : FeatureMapper(jsonFieldName, jsonObject) {
        /**
         * The "first" and "second" objects each need "value" and "as_float". If either is missing,
         * construction fails.
         */
        private val first_ = jsonObject.getValue("first").jsonObject
        internal val firstValueString = first_.getValue("value").jsonPrimitive.content
        internal val firstValueAsFloat = first_.getValue("as_float").jsonPrimitive.float

        private val second_ = jsonObject.getValue("second").jsonObject
        internal val secondValueString = second_.getValue("value").jsonPrimitive.content
        internal val secondValueAsFloat = second_.getValue("as_float").jsonPrimitive.float

        /**
         * otherFloat is used for any non-null string that matches neither the first nor the second
         * value.
         */
        internal val otherFloat = jsonObject.getValue("other").jsonPrimitive.float

        /**
         * Example: first is ("x", 1.5), second is ("y", 0.5) and other is 2.0. Then "y" gives
         * field=0.5, "z" gives field=2.0, and null gives the default float.
         */
        fun createColumns(value: String?) = ofNumerical(FeatureMapperBinaryToFloatCreateColumnsClosure(value, this))

        override fun withFeatureDeclaration(featureDeclaration: FeatureDeclaration<*>): (Any?) -> DatasetColumns {
            val serialiser = serialize(featureDeclaration)
            return { value -> createColumns(serialiser(value)) }
        }
    }


    /**
     * The callers write the non-null value first, so here a null only adds defaultFloat. The
     * use_undefined flag is required for every value, not just null ones. When the flag is true,
     * the indicator is 1 for null and 0 otherwise.
     */
    fun MutableMap<String, Float>.handleNull(value: Any?) {
        if (value == null) {
            require(defaultFloat != null) { "$jsonFieldName should have default float" }
            put(jsonFieldName, defaultFloat)
        }

        require(useUndefined != null) { "$jsonFieldName should have use_undefined flag" }
        if (useUndefined) {
            put("$jsonFieldName=UNDEFINED", if (value == null) 1.0f else 0.0f)
        }
    }

    /**
     * The converter is chosen once from the declared type. Double and Float are formatted with
     * Locale.ROOT, so the decimal separator is a dot in every default locale. For example,
     * precision 2 turns 3.14159 into "3.14". The precision check runs on every call, even for a
     * null value.
     */
    protected fun serialize(featureDeclaration: FeatureDeclaration<*>): (Any?) -> String? {
        return when (featureDeclaration.type.nonNullable) {
            FeatureValueType.Double -> { value ->
                value as Double?
                require(precision != null) { "Precision for $jsonFieldName must be specified, because it will be serialized" }
                value?.let { "%.${precision}f".format(Locale.ROOT, it) }
            }
            FeatureValueType.Float -> { value ->
                value as Float?
                require(precision != null) { "Precision for $jsonFieldName must be specified, because it will be serialized" }
                value?.let { "%.${precision}f".format(Locale.ROOT, it) }
            }
            // The remaining types share stateless singletons. They keep null as null, and Enum
            // uses the constant's name.
            FeatureValueType.Int -> FeatureMapperSerializeInt
            FeatureValueType.Long -> FeatureMapperSerializeLong
            FeatureValueType.Boolean -> FeatureMapperSerializeBoolean
            FeatureValueType.Text -> FeatureMapperSerializeText
            FeatureValueType.Class -> FeatureMapperSerializeClass
            is FeatureValueType.Categorical -> FeatureMapperSerializeCategorical
            is FeatureValueType.Enum -> FeatureMapperSerializeEnum
            else -> error("Feature $featureDeclaration expected to be serializable")
        }
    }
}
