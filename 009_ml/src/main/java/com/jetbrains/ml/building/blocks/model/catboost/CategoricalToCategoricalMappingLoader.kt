/*
 * Reads categorical_to_categorical.json from the mappings directory via ModelDistributionReader
 * and decodes it into JSON objects keyed by string, acting itself as the suspend function callers
 * invoke.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Loads the `categorical_to_categorical.json` mapping from the given mappings directory. */
internal class CategoricalToCategoricalMappingLoader(
    private val reader: ModelDistributionReader,
    private val mappings: Path
) : suspend (CoroutineScope) -> Map<String, JsonObject> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, JsonObject> {
        val path = mappings.resolve("categorical_to_categorical.json")
        // The scope argument goes unused; coroutineScope makes invoke return only after the read
        // and decode inside it finish.
        return coroutineScope {
            Json.decodeFromString<Map<String, JsonObject>>(reader.readFile(path))
        }
    }
}
