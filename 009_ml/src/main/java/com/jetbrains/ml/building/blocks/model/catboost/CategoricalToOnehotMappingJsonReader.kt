/*
 * Reads one JSON file whose full path is given, not a directory, and decodes it into JSON objects
 * keyed by string.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class CategoricalToOnehotMappingJsonReader(
    private val reader: ModelDistributionReader,
    private val path: Path
) : suspend (CoroutineScope) -> Map<String, JsonObject> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, JsonObject> {
        // Unlike the directory-based loaders, the decode runs directly in the caller's coroutine
        // without a coroutineScope wrapper.
        return Json.decodeFromString<Map<String, JsonObject>>(reader.readFile(path))
    }
}
