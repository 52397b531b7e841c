package com.jetbrains.ml.building.blocks.model

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.Feature
import com.jetbrains.ml.features.api.feature.FeatureFilterMap

/**
 * Represents a machine-learning model
 * @param [P] super type of all possible prediction outputs.
 * */
interface MLModel<P> {
    /**
     * Predicts an output from features
     *
     * @param [features] input feature for prediction.
     * @param [parameters] input service parameters (not features) for prediction.
     * For example, it can be a name of a music genre to generate
     * or a set of items to avoid correlated ones prediction.
     * @return prediction output.
     * */
    fun predict(features: Map<MLUnit<*>, List<Feature>>, parameters: Map<String, Any?>): P

    /**
     * Predicts an output from batch of features
     *
     * @param [contextFeatures] context for prediction
     * @param [itemFeatures] items to predict
     * @param [parameters] input service parameters (not features) for prediction.
     * For example, it can be a name of a music genre to generate
     * or a set of items to avoid correlated ones prediction.
     * @return prediction output for each item from [itemFeatures].
     * */
    fun predictBatch(
        contextFeatures: Map<MLUnit<*>, List<Feature>>,
        itemFeatures: List<Map<MLUnit<*>, List<Feature>>>,
        parameters: Map<String, Any?>
    ): List<P>

    /**
     * Subset of all features passed to the model from [predict] to get a prediction.
     * */
    val knownFeatures: FeatureFilterMap
}
