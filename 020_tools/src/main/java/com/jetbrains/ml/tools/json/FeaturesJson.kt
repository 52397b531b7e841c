/*
 * Converts lists of feature declarations to and from a JSON array of objects, each with a name, a
 * type string, a nullable flag and, for some types, categories or a length. readList maps each
 * element through a switch on its type string and then applies nullability. dumpList passes each
 * declaration to dumpFeature, which writes the same keys readList reads.
 */
package com.jetbrains.ml.tools.json

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureValueType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object FeaturesJson {
  /**
   * The keys "type", "name" and "nullable" must be present, because getValue throws when a key is
   * absent. "categories" and "length" may be missing or JSON null, and either case gives null. The
   * length is parsed from the primitive's text, so both 8 and "8" yield 8, while 2.5 throws
   * NumberFormatException.
   */
  fun readList(obj: JsonArray): List<FeatureDeclaration<*>> {
    return obj.map { rawFeature ->
      val type = rawFeature.jsonObject.getValue("type").jsonPrimitive
      val name = rawFeature.jsonObject.getValue("name").jsonPrimitive.content
      val nullable = rawFeature.jsonObject.getValue("nullable").jsonPrimitive.boolean
      val categories = rawFeature.jsonObject["categories"]?.takeIf { it !is JsonNull }?.jsonArray?.map { it.jsonPrimitive.content }
      val length = rawFeature.jsonObject["length"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content?.toInt()
      // Rejects a type that is not a JSON string, such as 3, even if its text would match a case
      // below.
      require(type.isString)

      val feature = when (type.content) {
        "int" -> FeatureDeclaration.int(name)
        "long" -> FeatureDeclaration.long(name)
        "float" -> FeatureDeclaration.float(name)
        "double" -> FeatureDeclaration.double(name)
        "string" -> FeatureDeclaration.string(name, values = categories)
        "boolean" -> FeatureDeclaration.boolean(name)
        "embedding_int" -> FeatureDeclaration.embeddingInt(name, length)
        "embedding_long" -> FeatureDeclaration.embeddingLong(name, length)
        "embedding_float" -> FeatureDeclaration.embeddingFloat(name, length)
        "embedding_double" -> FeatureDeclaration.embeddingDouble(name, length)
        else -> throw IllegalArgumentException("Unknown feature type '$type'")
      }

      // Nullability is applied after the base declaration is built, so any type can be nullable.
      if (nullable) feature.nullable() else feature
    }
  }

  fun dumpFeature(feature: FeatureDeclaration<*>): JsonObject {
    return buildJsonObject {
      put("name", feature.name)
      // The type name is taken from the non-nullable form, so a nullable int still writes "int"
      // and nullability goes only into the separate flag.
      put("type", when (feature.type.nonNullable) {
        FeatureValueType.Double -> "double"
        FeatureValueType.Float -> "float"
        FeatureValueType.Int -> "int"
        FeatureValueType.Long -> "long"
        is FeatureValueType.String -> "string"
        is FeatureValueType.EmbeddingDouble -> "embedding_double"
        is FeatureValueType.EmbeddingFloat -> "embedding_float"
        is FeatureValueType.EmbeddingInt -> "embedding_int"
        is FeatureValueType.EmbeddingLong -> "embedding_long"
        FeatureValueType.Boolean -> "boolean"
        else -> error("Unknown feature type '${feature.type}'")
      })
      put("nullable", feature.type is FeatureValueType.Nullable<*>)

      val nonNullableType = feature.type.nonNullable

      if (nonNullableType is FeatureValueType.String) {
        // Written only for string features, and as JSON null when no possible values are set.
        put("categories", nonNullableType.possibleValues?.map(::JsonPrimitive)?.let(::JsonArray) ?: JsonNull)
      }

      if (nonNullableType.isEmbedding) {
        // Written only for embedding types, and as JSON null when no length is set.
        put("length", (nonNullableType as FeatureValueType.AnEmbedding<*>).length?.let(::JsonPrimitive) ?: JsonNull)
      }
    }
  }

  fun dumpList(features: List<FeatureDeclaration<*>>): JsonArray {
    // Elements keep the input list's order.
    return buildJsonArray {
      features.forEach {
        add(dumpFeature(it))
      }
    }
  }
}
