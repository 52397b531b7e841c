package com.jetbrains.ml.tree

// Default no-op child configuration.
internal object MLNodeBuilderChildSuspendingClosure: (MLNodeConfigurator) -> Unit {
    /**
     * Leaves the configurator unchanged; despite the name it is not a suspend function.
     */
    override fun invoke(configurator: MLNodeConfigurator) {}
}
