/*
 * Looks up a feature's value by its declaration and casts the stored value to that declaration's
 * type parameter.
 */
package com.jetbrains.ml.api.feature

class FeaturesMap(private val features: Map<FeatureDeclaration<*>, Feature>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(declaration: FeatureDeclaration<T>): T {
        val feature = features[declaration]
            ?: throw IllegalArgumentException("No feature for $declaration")
        return feature.value as T
    }
}
