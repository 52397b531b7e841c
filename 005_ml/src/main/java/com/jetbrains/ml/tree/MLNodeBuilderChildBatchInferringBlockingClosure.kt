/*
 * Stateless singleton function that accepts a configurator and changes nothing.
 */
package com.jetbrains.ml.tree

// Default no-op child configuration.
internal object MLNodeBuilderChildBatchInferringBlockingClosure: (MLNodeConfigurator) -> Unit {
    override fun invoke(configurator: MLNodeConfigurator) {}
}
