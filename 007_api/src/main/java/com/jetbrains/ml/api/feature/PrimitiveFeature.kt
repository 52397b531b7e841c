package com.jetbrains.ml.api.feature

/**
 * Implementation of FeatureEntitySpecification which holds the value and factory
 * for creating a Feature instance with a given name
 */
abstract class PrimitiveFeature<T : Any>(
    private val value: T,
    private val factory: PrimitiveFeatureFactory<T>
) : FeatureEntitySpecification {
    abstract override val signature: FeatureDeclaration<T>
    /**
     * The stored value is kept and only the declaration is renamed, so the factory can rebuild the
     * same holder type under the new name.
     */
    override fun withName(newName: String): Feature {
        return factory.create(value, signature.withName(newName))
    }
}
