/*
 * Follows the same loader shape as the other mapping loaders, but each key maps to a list of
 * strings, so the JSON must hold string arrays rather than objects.
 */
package com.jetbrains.ml.tools.suspendable.model.catboost

import com.jetbrains.ml.tools.model.ModelDistributionReader
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/** Loads the categorical-to-onehot mapping stored next to the model. */
internal class CategoricalToOnehotMappingLoader(
    private val reader: ModelDistributionReader,
    private val mappings: Path,
) : suspend CoroutineScope.() -> Map<String, List<String>> {
    /**
     * Only the file name and decoded type differ from its siblings; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<String, List<String>> =
        reader.readJson<Map<String, List<String>>>(mappings.resolve("categorical_to_onehot.json"))
}
