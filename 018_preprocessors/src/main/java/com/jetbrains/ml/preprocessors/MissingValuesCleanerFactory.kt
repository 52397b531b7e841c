/*
 * Builds a MissingValuesCleaner from a JSON payload whose top-level "rules" object maps each
 * feature name to an object. That object's "default", "add_undefined", "nan_is_missing" and
 * "infinity_is_missing" entries form a MissingValuesCleaningRules. An absent key makes getValue
 * throw NoSuchElementException, and a non-boolean flag fails when it is read.
 */
package com.jetbrains.ml.preprocessors

import com.jetbrains.ml.api.feature.preprocessor.FeaturePreprocessor
import com.jetbrains.ml.api.feature.preprocessor.FeaturePreprocessorFactory
import com.jetbrains.ml.tools.data.ParsedFeature
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayInputStream

public class MissingValuesCleanerFactory : FeaturePreprocessorFactory {
    override fun createFeaturePreprocessor(payload: ByteArray): FeaturePreprocessor {
        // use closes the stream once decoding finishes or throws.
        val json = ByteArrayInputStream(payload).use {
            Json.decodeFromStream<JsonObject>(it)
        }

        val parsedRules = json.getValue("rules").jsonObject.map { json ->
            val name = json.key

            // The default is converted with toFeature(name), so it carries the same name as the
            // feature it replaces.
            val rules = MissingValuesCleaningRules(
                defaultValue = ParsedFeature.fromJsonElement(json.value.jsonObject.getValue("default"))
                    .toFeature(name),
                addUndefined = json.value.jsonObject.getValue("add_undefined").jsonPrimitive.boolean,
                nanIsMissing = json.value.jsonObject.getValue("nan_is_missing").jsonPrimitive.boolean,
                infinityIsMissing = json.value.jsonObject.getValue("infinity_is_missing").jsonPrimitive.boolean,
            )

            return@map name to rules
        }.toMap()
        return MissingValuesCleaner(parsedRules)
    }
}
