package com.jetbrains.ml.api.model.suspendable

import com.jetbrains.ml.api.model.MLModel

/** Interface for a suspendable model loader. */
interface MLModelLoader<M : MLModel<out P>, P> {
  /**
   * Load a model with given parameters.
   *
   * @param parameters optional loading parameters keyed by name.
   * @return the loaded model of type [M].
   */
  suspend fun loadModel(parameters: Map<String, Any>? = null): M
}
