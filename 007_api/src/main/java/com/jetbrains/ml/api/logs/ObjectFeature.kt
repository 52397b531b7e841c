/*
 * Pairs an object declaration with its member feature values; renaming replaces only the
 * declaration and keeps the same values list.
 */
package com.jetbrains.ml.api.logs

import com.jetbrains.ml.api.feature.Feature
import org.jetbrains.annotations.ApiStatus

@ExperimentalFeaturesApi
@ApiStatus.Experimental
data class ObjectFeature(
    override val signature: ObjectFeatureDeclaration,
    override val values: List<Feature>
) : Feature.Object {
    override fun withName(newName: String): Feature {
        return ObjectFeature(signature.withName(newName), values)
    }
}
