/*
 * Declares features whose value is a list of member features, each checked against the declared
 * signatures. The constructor folds the member value types into one combined type for the base
 * declaration. Subclasses supply the signatures and call requireConsistentTypes before building a
 * value. Equality and hashing add the signatures to the base comparison.
 */
package com.jetbrains.ml.api.logs

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureSignature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.isDeclaredBy
import org.jetbrains.annotations.ApiStatus

@ExperimentalFeaturesApi
@ApiStatus.Experimental
abstract class ObjectDeclaration<T : Feature>(
    name: String,
    types: List<FeatureValueType>,
    logsMetadata: LogsMetadata? = null
) : FeatureDeclaration<List<T>>(name, united(types), logsMetadata) {

    abstract val signatures: List<FeatureSignature>

    companion object {
        private fun united(types: List<FeatureValueType>): FeatureValueType {
            // The list of types must not be empty, since reduce throws on an empty list; for
            // example, [A, B, C] becomes A.united(B).united(C).
            return types.reduce { t1, t2 -> t1.united(t2) }
        }
    }

    abstract override val asNonNullable: ObjectDeclaration<T>?

    protected fun requireConsistentTypes(values: List<T>) {
        // The message lambda runs only when the check fails, so the offending values are filtered
        // out again only in that case.
        require(
            values.all { it.isDeclaredBy(signatures) }
        ) {
            val notConsistentFeatures = values.filterNot { it.isDeclaredBy(signatures) }
            "Invalid feature values for object feature '$name'. All values " +
                "must match their declared signatures, but got:$notConsistentFeatures"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (!super.equals(other)) return false
        other as? ObjectDeclaration<*> ?: return false
        return signatures == other.signatures
    }

    override fun hashCode(): Int {
        var result: Int = super.hashCode()
        // Mixes the signatures into the base hash so that it stays consistent with equals.
        result = 31 * result + signatures.hashCode()
        return result
    }

    override fun toString(): String {
        // A null logsMetadata adds nothing, giving output such as name([s1, s2]).
        val metadataToString = logsMetadata ?: ""
        return "$name($signatures$metadataToString)"
    }
}
