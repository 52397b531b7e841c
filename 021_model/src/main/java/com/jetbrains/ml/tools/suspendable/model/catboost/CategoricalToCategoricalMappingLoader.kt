/*
 * Reads categorical_to_categorical.json under the mappings path into a map of string keys to JSON
 * objects, exposed as a suspending CoroutineScope-receiver block usable as a coroutineScope
 * argument.
 */
package com.jetbrains.ml.tools.suspendable.model.catboost

import com.jetbrains.ml.tools.model.ModelDistributionReader
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Loads the categorical-to-categorical mapping stored next to the model. */
internal class CategoricalToCategoricalMappingLoader(
    private val reader: ModelDistributionReader,
    private val mappings: Path,
) : suspend CoroutineScope.() -> Map<String, JsonObject> {
    /**
     * The receiver scope goes unused; the whole file is decoded in one readJson call, with the
     * type argument fixing the expected shape.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<String, JsonObject> =
        reader.readJson<Map<String, JsonObject>>(mappings.resolve("categorical_to_categorical.json"))
}
