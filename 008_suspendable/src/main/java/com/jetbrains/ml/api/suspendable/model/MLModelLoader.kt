/*
 * A suspending model loader that takes optional parameters and also reports the prediction class.
 */
package com.jetbrains.ml.api.suspendable.model

import com.jetbrains.ml.api.model.MLModel

interface MLModelLoader<M: MLModel<out P>, out P> {
    suspend fun loadModel(parameters: Map<String, Any>? = null): M
    fun getPredictionClass(): Class<out P>
}
