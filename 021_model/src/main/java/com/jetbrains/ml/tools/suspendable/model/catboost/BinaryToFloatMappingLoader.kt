/*
 * Reads one JSON file into a map from string keys to JSON objects, shaped as a suspending block
 * with a CoroutineScope receiver so it can be handed straight to coroutineScope.
 */
package com.jetbrains.ml.tools.suspendable.model.catboost

import com.jetbrains.ml.tools.model.ModelDistributionReader
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Loads the binary-to-float mapping stored next to the model. */
internal class BinaryToFloatMappingLoader(
    private val reader: ModelDistributionReader,
    private val mappings: Path,
) : suspend CoroutineScope.() -> Map<String, JsonObject> {
    /**
     * The scope argument is unused, and the file name is fixed, resolved against mappings; any
     * failure handling is left to readJson.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<String, JsonObject> =
        reader.readJson<Map<String, JsonObject>>(mappings.resolve("binary_to_float.json"))
}
