/*
 * Reads text_to_text.json from the mappings directory and decodes it into a map of string keys to
 * JSON objects, treating the file as optional.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import java.io.FileNotFoundException
import java.nio.file.Path
import kotlin.io.path.div
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal class TextToTextMappingLoader(
    private val reader: ModelDistributionReader,
    private val mappings: Path,
) : suspend (CoroutineScope) -> Map<String, JsonObject> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, JsonObject> =
        try {
            coroutineScope {
                Json.decodeFromString(reader.readFile(mappings / "text_to_text.json"))
            }
        } catch (_: FileNotFoundException) {
            emptyMap()
        }
}
