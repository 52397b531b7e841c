/*
 * Sets up one child node that yields no inferring function. It takes a configurator for the stored
 * units from the builder, applies the blocking configuration and then the suspending one, and
 * hands the result to the builder.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnitsMap
import kotlinx.coroutines.CoroutineScope

// Configures a non-inferring child node for the given units.
internal class MLNodeBuilderChildBatchNoInferringSuspendingPredictionsClosure<T>(
    private val builder: MLNodeBuilder,
    private val unitsMap: MLUnitsMap,
    private val configureBlocking: (MLNodeConfigurator) -> Unit,
    private val configureSuspending: suspend (MLNodeConfigurator) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val configurator = builder.getChildConfigurator(unitsMap)
        configureBlocking(configurator)
        configureSuspending(configurator)
        // This runs only after both configuration steps, with the same configurator.
        builder.childNoInferring<T>(configurator)
    }
}
