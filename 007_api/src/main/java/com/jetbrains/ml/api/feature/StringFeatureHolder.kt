/*
 * A string feature whose withName uses the string factory to build another StringFeatureHolder.
 */
package com.jetbrains.ml.api.feature

data class StringFeatureHolder(
    override val stringValue: kotlin.String,
    override val signature: FeatureDeclaration<kotlin.String>,
) : Feature.String, PrimitiveFeature<kotlin.String>(stringValue, PrimitiveFeatureFactory.string)
