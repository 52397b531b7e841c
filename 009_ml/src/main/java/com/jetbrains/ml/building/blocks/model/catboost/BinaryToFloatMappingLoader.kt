/*
 * Reads binary_to_float.json from the mappings directory via ModelDistributionReader and decodes
 * it into JSON objects keyed by string; the instance is itself the suspend function callers
 * invoke.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Loads the `binary_to_float.json` mapping from the given mappings directory. */
internal class BinaryToFloatMappingLoader(
    private val reader: ModelDistributionReader,
    private val mappings: Path
) : suspend (CoroutineScope) -> Map<String, JsonObject> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, JsonObject> {
        val path = mappings.resolve("binary_to_float.json")
        return coroutineScope {
            // Decoding throws unless the top-level JSON is an object whose values are all objects.
            Json.decodeFromString<Map<String, JsonObject>>(reader.readFile(path))
        }
    }
}
