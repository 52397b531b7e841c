/*
 * Concrete object declaration over plain features. The types of its signatures are passed to the
 * base to be combined, and with checks every value against those signatures before wrapping them
 * in an ObjectFeature.
 */
package com.jetbrains.ml.api.logs

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureSignature
import org.jetbrains.annotations.ApiStatus

@ExperimentalFeaturesApi
@ApiStatus.Experimental
class ObjectFeatureDeclaration(
    name: String,
    override val signatures: List<FeatureSignature>,
    logsMetadata: LogsMetadata? = null
) : ObjectDeclaration<Feature>(
    name,
    signatures.map { it.type },
    logsMetadata
) {
    override fun with(value: List<Feature>): Feature.Object {
        requireConsistentTypes(value)
        return ObjectFeature(this, value)
    }

    override val asNonNullable: ObjectFeatureDeclaration?
        get() {
            val nonNullableSignatures = signatures.mapNotNull { it.asNonNullable }

            // Signatures without a non-nullable form are dropped. If none remain, the getter
            // returns null, because a declaration with no signatures would fail the base reduce
            // over an empty type list.
            return if (nonNullableSignatures.isEmpty()) null
            else ObjectFeatureDeclaration(name, nonNullableSignatures, logsMetadata)
        }

    override fun withName(newName: String): ObjectFeatureDeclaration {
        return ObjectFeatureDeclaration(newName, signatures, logsMetadata)
    }
}
