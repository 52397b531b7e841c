/*
 * Reads float_to_float.json from the mappings directory through the model distribution reader and
 * decodes it into a map of string keys to JSON objects, invoked as a suspend function.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import java.nio.file.Path
import kotlin.io.path.div
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal class FloatToFloatMappingLoader(
    private val reader: ModelDistributionReader,
    private val mappings: Path,
) : suspend (CoroutineScope) -> Map<String, JsonObject> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, JsonObject> = coroutineScope {
        // No fallback here, so a missing file or malformed JSON fails the load.
        Json.decodeFromString<Map<String, JsonObject>>(reader.readFile(mappings / "float_to_float.json"))
    }
}
