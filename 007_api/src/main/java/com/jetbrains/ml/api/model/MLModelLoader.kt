package com.jetbrains.ml.api.model

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

/**
 * Represents a source for a loaded ML model
 *
 * @param M Loaded ML model type (see [MLModel])
 * @param S Model output type (see [MLModel.predict])
 */
interface MLModelLoader<out M : MLModel<S>, S> {
  /**
   * Loads a model into the context.
   * It may be as simple as returning a ready model here, or taking its time.
   *
   * @param executor Use this executor to load the model, so the loading is cancellable.
   * @param parameters The caller may provide parameters to define the model.
   * @return The model can be fetched (or received from a cache) synchronously, so the future may be already finished.
   */
  fun loadModel(executor: ExecutorService, parameters: Map<String, Any>? = null): CompletableFuture<out M>

  /**
   * Loads a model into the context, blocking the current thread until it is loaded.
   *
   * @param executor Use this executor to load the model, so the loading is cancellable.
   * @param parameters The caller may provide parameters to define the model.
   */
  fun loadModelBlocking(executor: ExecutorService, parameters: Map<String, Any>? = null): M {
    // join blocks with no timeout. A failed load is thrown as CompletionException wrapping the
    // cause, and a cancelled one as CancellationException.
    return loadModel(executor, parameters).join()
  }

  /**
   * Loads a model into the context in the current thread.
   * Equal to `loadModelBlocking(DirectExecutorService(), parameters)`
   *
   * @param parameters The caller may provide parameters to define the model.
   */
  fun loadModelOnThisThread(parameters: Map<String, Any>? = null) = loadModel(DirectExecutorService(), parameters).join()
}
