/*
 * Builds a JetEnryFeatureExtractor from a JSON payload. An optional "features" array of names
 * selects the extractors, and a required "pretokenize_input" boolean sets how the input string is
 * emitted.
 */
package com.jetbrains.ml.preprocessors

import com.jetbrains.ml.api.feature.preprocessor.FeaturePreprocessorFactory
import java.io.ByteArrayInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class JetEnryFeatureExtractorFactory : FeaturePreprocessorFactory {

  override fun createFeaturePreprocessor(payload: ByteArray): JetEnryFeatureExtractor {
    val jsonObject = ByteArrayInputStream(payload).use { stream -> Json.decodeFromStream<JsonObject>(stream) }
    val features = jsonObject.get("features")?.jsonArray?.map { it.jsonPrimitive.content }
    // getValue throws NoSuchElementException when the key is absent, unlike the optional
    // "features" lookup above.
    val pretokenizeInput = jsonObject.getValue("pretokenize_input").jsonPrimitive.boolean
    return JetEnryFeatureExtractor(pretokenizeInput, features)
  }

}
