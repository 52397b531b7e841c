/*
 * Four states of a task's model: not loaded, loading with a future that will carry the model,
 * loaded with the model, or failed with the loader's exception.
 */
package com.jetbrains.ml.task

import com.jetbrains.ml.model.MLModel
import java.util.concurrent.CompletableFuture

internal sealed interface MLModelStatus<out M : MLModel<P>, P> {
  class NotLoaded<M : MLModel<P>, P> : MLModelStatus<M, P>

  class Loading<out M : MLModel<P>, P>(
    val indicator: CompletableFuture<@UnsafeVariance M>
  ) : MLModelStatus<M, P>

  class Loaded<out M : MLModel<P>, P>(
    val mlModel: @UnsafeVariance M
  ) : MLModelStatus<M, P>

  class NotAvailable<M : MLModel<P>, P>(
    val exception: Throwable
  ) : MLModelStatus<M, P>
}
