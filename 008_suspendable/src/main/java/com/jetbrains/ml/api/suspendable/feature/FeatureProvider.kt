/*
 * Base for providers that compute a list of features for an instance of T in a suspend function,
 * narrowed by a FeatureFilter, and declare which features they can produce.
 */
package com.jetbrains.ml.api.suspendable.feature

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureComputationPolicy
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureDeclarator
import com.jetbrains.ml.api.feature.FeatureFilter

abstract class FeatureProvider<T> : FeatureDeclarator {
    /**
     * By default, neither a read action nor analysis is needed; subclasses that need either
     * override this policy.
     */
    open val featureComputationPolicy: FeatureComputationPolicy
        get() = FeatureComputationPolicy(needReadAction = false, needAnalysis = false)

    abstract suspend fun computeFeatures(instance: T, filter: FeatureFilter): List<Feature>

    abstract override val featureDeclarations: List<FeatureDeclaration<*>>

    /**
     * Heavy feature providers may override this method to speed up the process.
     */
    override fun couldContainAcceptedFeatures(filter: FeatureFilter): Boolean = true

    /**
     * Delegates to the FeatureDeclarator default unchanged.
     */
    override fun selectFeatureList(computedFeatures: Collection<Feature>, computationFilter: FeatureFilter?): List<Feature> {
        return super.selectFeatureList(computedFeatures, computationFilter)
    }
}
