/*
 * Reads categorical_to_onehot.json from the mappings directory through the model distribution
 * reader and decodes it into a map from string keys to JSON objects, exposed as a suspend function
 * of a coroutine scope.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import java.nio.file.Path
import kotlin.io.path.div
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal class CategoricalToOnehotMappingLoader(
    private val reader: ModelDistributionReader,
    private val mappings: Path,
) : suspend (CoroutineScope) -> Map<String, JsonObject> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, JsonObject> = coroutineScope {
        // The decode type is inferred from invoke's declared return type; read or parse failures
        // propagate to the caller.
        Json.decodeFromString(reader.readFile(mappings / "categorical_to_onehot.json"))
    }
}
