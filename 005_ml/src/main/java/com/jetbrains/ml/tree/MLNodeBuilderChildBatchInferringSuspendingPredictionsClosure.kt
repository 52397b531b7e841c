/*
 * Sets up one child node each time it is invoked. It takes a configurator for the stored units
 * from the builder, applies the blocking configuration and then the suspending one, and returns
 * the builder's inferring function for that configurator.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnitsMap
import kotlinx.coroutines.CoroutineScope

// Configures a child node for the given units and returns its inferring function.
internal class MLNodeBuilderChildBatchInferringSuspendingPredictionsClosure<T, K>(
    private val builder: MLNodeBuilder,
    private val unitsMap: MLUnitsMap,
    private val configureBlocking: (MLNodeConfigurator) -> Unit,
    private val configureSuspending: suspend (MLNodeConfigurator) -> Unit,
) : suspend (CoroutineScope) -> ((Iterable<T>) -> Iterable<K>) {
    override suspend fun invoke(scope: CoroutineScope): (Iterable<T>) -> Iterable<K> {
        val configurator = builder.getChildConfigurator(unitsMap)
        configureBlocking(configurator)
        configureSuspending(configurator)

        // This call is reached only after both configuration steps have returned.
        return builder.childInferring(configurator)
    }
}
