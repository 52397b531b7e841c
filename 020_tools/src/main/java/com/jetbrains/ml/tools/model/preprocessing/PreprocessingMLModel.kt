/*
 * Wraps an MLModel so features pass through a FeaturePreprocessor before every prediction, and
 * reports the preprocessor's expected inputs as known features.
 */
package com.jetbrains.ml.tools.model.preprocessing

import com.jetbrains.ml.api.FeaturePreprocessor
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.model.MLModel

class PreprocessingMLModel<P : Any>(model: MLModel<P>, private val preprocessor: FeaturePreprocessor) : MLModel<P> {
    private val model: MLModel<P> = model

    override fun predict(features: List<Feature>, parameters: Map<String, Any>): P {
        val preprocessedFeatures = preprocessor.preprocessFeatures(features)
        return model.predict(preprocessedFeatures, parameters)
    }

    /**
     * Each item's list is the context features followed by its own, preprocessed and predicted
     * separately through predict, so results keep item order.
     */
    override fun predictBatch(
        contextFeatures: List<Feature>,
        itemFeatures: List<List<Feature>>,
        parameters: Map<String, Any>,
    ): List<P> = itemFeatures.map { features -> predict(contextFeatures + features, parameters) }

    override val knownFeatures: FeatureFilter = FeatureFilter.ofDeclarations(preprocessor.expectedInputFeatures)
}
