package com.jetbrains.ml.building.blocks.model

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.FeatureDeclaration

/**
 * Loads an ML model.
 * */
interface MLModelLoader<M : MLModel<out P>, out P> {
    /**
     * Loads an ML model.
     *
     * @param [features] features that may be in the input of the loaded model
     * @param [parameters] input service parameters (not features) for prediction.
     * For example, it can be a name of a music genre to generate
     * or a set of items to avoid correlated ones prediction.
     *
     * @return a loaded ML model.
     * */
    suspend fun loadModel(
        features: Map<MLUnit<*>, List<FeatureDeclaration<*>>>,
        parameters: Map<String, Any?>? = null
    ): M

    /**
     * Exposes the prediction type at runtime, since P is erased in generic code.
     */
    val predictionClass: Class<out P>
}
