/*
 * Wraps a loader declared with out-projected types, treats it as a loader of exactly M and P, and
 * reports the wrapped loader's prediction class as its own.
 */
package com.jetbrains.ml.tools.model.preprocessing

import com.jetbrains.ml.api.model.MLModel
import com.jetbrains.ml.api.model.MLModelLoader
import java.util.concurrent.ExecutorService

abstract class PreprocessingMLModelLoader<M : MLModel<out P>, P>(
  modelLoader: MLModelLoader<out M, out P>
) : MLModelLoader<M, P> {
  /**
   * The cast only drops the out-projections, and generics are erased at runtime, so this cast
   * itself cannot throw.
   */
  @Suppress("UNCHECKED_CAST")
  private val modelLoader: MLModelLoader<M, P> = modelLoader as MLModelLoader<M, P>

  override val predictionClass: Class<P> = this.modelLoader.predictionClass

  override fun loadModel(executor: ExecutorService, parameters: Map<String, Any?>?): M {
    this.modelLoader.loadModel(executor, parameters)
    TODO()
  }
}
