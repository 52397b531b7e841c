/*
 * Checks that a batch of input features carries exactly the expected declarations. It then has a
 * subclass compute derived features from them and passes that output, with the same filter, to
 * selectFeatureList.
 */
package com.jetbrains.ml.api

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureDeclarator
import com.jetbrains.ml.api.feature.FeatureFilter

abstract class FeaturePreprocessor : FeatureDeclarator {

    /**
     * Features within this list have to have the exactly same [FeatureDeclaration] instances
     */
    abstract val expectedInputFeatures: List<FeatureDeclaration<*>>

    fun preprocessFeatures(
        features: Collection<Feature>,
        featureFilter: FeatureFilter = FeatureFilter.ACCEPT_ALL,
    ): List<Feature> {
        val expectedInputFeaturesSet = expectedInputFeatures.toSet()
        val receivedInputFeaturesSet = features.map { it.declaration }.toSet()
        // The comparison is between sets, so order and repeated declarations are ignored; with
        // expected {a, b} and received {a, c}, the error lists c as redundant and b as missing.
        require(expectedInputFeaturesSet == receivedInputFeaturesSet) {
            """
        Feature preprocessor has received input which does not match the list of features it requires as input
        Redundant:   ${receivedInputFeaturesSet - expectedInputFeaturesSet}
        Missing:     ${expectedInputFeaturesSet - receivedInputFeaturesSet}
      """.trimIndent()
        }

        val computedFeatures = computeFeatures(features, featureFilter)
        return selectFeatureList(computedFeatures, featureFilter)
    }

    /**
     * This runs only after the declaration check has passed, so implementations can rely on every
     * expected input being present.
     */
    protected abstract fun computeFeatures(
        features: Collection<Feature>,
        featureFilter: FeatureFilter
    ): List<Feature>
}
