package com.jetbrains.ml.api.feature

interface IncompleteFeatureDeclarator: FeatureDeclarator {
    /**
     * Always throws IllegalAccessError. Use partialFeaturesDeclaration instead.
     */
    override val featureDeclarations: List<FeatureDeclaration<*>>
        get() = throw IllegalAccessError("Obsolete descriptor does not provide a description declaration")

    /**
     * Always true, so no filter can rule this declarator out.
     */
    override fun couldContainAcceptedFeatures(filter: FeatureFilter): Boolean = true

    val partialFeaturesDeclaration: List<FeatureDeclaration<*>>
        get() = emptyList()

    /**
     * Callback to handle all extra features which have not been declared before.
     */
    fun handleNonDeclaredFeatures(nonDeclaredFeatures: List<Feature>)
}
