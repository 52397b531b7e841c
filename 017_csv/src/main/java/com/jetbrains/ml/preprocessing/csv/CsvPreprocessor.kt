package com.jetbrains.ml.preprocessing.csv

import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.api.feature.preprocessor.FeaturePreprocessor
import com.jetbrains.ml.tools.data.ParsedFeature
import com.jetbrains.ml.tools.data.toSerializedFeature
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/**
 * Runs [preprocessor] on the records of a CSV file whose columns are [headerNames], asking it for
 * every feature it can produce.
 */
internal class CsvPreprocessor(private val preprocessor: FeaturePreprocessor, private val headerNames: List<String>) {
  /**
   * The names of the features that the preprocessor produces from a record of empty strings.
   */
  val processedHeader: List<String> =
    preprocessor.preprocessFeatures(headerNames.map { ParsedFeature.String("").toFeature(it) }, FeatureSet.ALL).map { it.name }

  /**
   * An empty value is a missing one; numbers and booleans are parsed as [ParsedFeature] parses JSON,
   * other text is a string. A feature the preprocessor did not produce for this record is left empty.
   */
  fun processRecord(values: List<String>): List<String> {
    // zip stops at the shorter list, so extra values are dropped and missing trailing columns
    // produce no feature.
    val features = headerNames.zip(values) { name, value ->
      val parsed = if (value.isEmpty()) ParsedFeature.Null
      else runCatching { ParsedFeature.fromJsonElement(JsonUnquotedLiteral(value)) }.getOrElse { ParsedFeature.String(value) }
      parsed.toFeature(name)
    }
    // If two output features share a name, associate keeps the last one.
    val processed = preprocessor.preprocessFeatures(features, FeatureSet.ALL).associate { feature ->
      feature.name to when (val json = feature.toSerializedFeature().toJsonElement()) {
        is JsonNull -> ""
        is JsonPrimitive -> json.content
        else -> json.toString()
      }
    }
    // Output columns follow processedHeader, so a feature whose name is not in it is dropped from
    // the row.
    return processedHeader.map { processed[it] ?: "" }
  }
}
