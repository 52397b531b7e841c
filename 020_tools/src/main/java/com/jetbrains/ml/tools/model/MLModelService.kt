package com.jetbrains.ml.tools.model

import com.jetbrains.ml.api.model.MLModel
import com.jetbrains.ml.api.model.MLModelLoader
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.time.Duration

/**
 * Api-agnostic storage of an MLModel. The model is loaded by an explicit call to [loadMLModel]
 * and can be unloaded with [unloadMLModel].
 * */
open class MLModelService<M : MLModel<out P>, P>(
  mlModelLoader: MLModelLoader<out M, out P>
) {
  /**
   * The loader only produces models, so viewing it as producing exactly M is sound and lets its
   * future be stored as Loading<M, P>.
   */
  private val mlModelLoader = mlModelLoader as MLModelLoader<M, P>

  /** Current state of the model's loading */
  private var mlModelStatus: MLModelStatus<M, P> = MLModelStatus.NotLoaded()
  /**
   * Guards mlModelStatus. Writes hold the write lock; getters take only a snapshot under the read
   * lock.
   */
  private val lock = ReentrantReadWriteLock()

  /**
   * Must be called explicitly once for service
   */
  fun loadMLModel(
    executor: ExecutorService,
    parameters: Map<String, Any?>? = null,
  ): CompletableFuture<M> {
    return lock.write {
      // Loading twice throws. After a failure the status is NotAvailable, so call unloadMLModel
      // before retrying.
      check(mlModelStatus is MLModelStatus.NotLoaded<M, P>) { "Status is ${mlModelStatus::class.java.simpleName}, it must be ${MLModelStatus.NotLoaded::class.simpleName}" }

      val futureMLModel = mlModelLoader.loadModel(executor, parameters)
      // The status is set before the callbacks are attached. A future that has already completed
      // runs them at once, and they must overwrite Loading, not be overwritten by it.
      mlModelStatus = MLModelStatus.Loading(futureMLModel)
      // The write lock is reentrant, so a callback running synchronously on this thread can take
      // it again.
      futureMLModel.thenApply { loaded ->
        lock.write {
          mlModelStatus = MLModelStatus.Loaded(loaded)
        }
        loaded
      }
        .exceptionally { error ->
          lock.write {
            mlModelStatus = MLModelStatus.NotAvailable(error)
          }
          // Rethrowing keeps the returned future failed for callers.
          throw error
        }
    }
  }

  /**
   * Removes the loaded ML model, or cancels its loading if it is in progress.
   * */
  fun unloadMLModel(): Any {
    return lock.write {
      when (val status = mlModelStatus) {
        is MLModelStatus.Loaded<*, *> -> {
          mlModelStatus = MLModelStatus.NotLoaded()
        }

        is MLModelStatus.Loading<*, *> -> {
          // The status stays Loading here. Cancellation reaches the exceptionally handler, which
          // sets NotAvailable, and a second unload resets it to NotLoaded.
          status.indicator.cancel(true)
        }

        is MLModelStatus.NotAvailable -> {
          mlModelStatus = MLModelStatus.NotLoaded()
        }

        is MLModelStatus.NotLoaded -> {
          // Already unloaded
        }
      }
    }
  }

  /**
   * Returns model if it is loaded.
   *
   * Otherwise, call [loadMLModel] using this [MLModelService], or use [allowBlockingUntilModelIsLoaded]
   *
   * @param allowBlockingUntilModelIsLoaded if model wasn't loaded yet, block the thread and wait.
   * You should not do it on EDT!
   * @param waitingMLModelToLoad if [allowBlockingUntilModelIsLoaded] is true, but model takes too much time to load,
   * cancel the waiting
   * @throws MLModelNotReady if model is still loading and blocking is not allowed or the waiting timed out
   * @throws IllegalStateException if model loading wasn't started
   * */
  fun getMLModelOrThrow(
    allowBlockingUntilModelIsLoaded: Boolean = false,
    waitingMLModelToLoad: Duration? = null,
  ): M {
    // The lock is released before any blocking wait; holding it would block the completion
    // callbacks that need the write lock.
    return when (val status = lock.read { mlModelStatus }) {
      is MLModelStatus.Loaded<M, P> -> status.mlModel
      is MLModelStatus.Loading<M, P> -> if (allowBlockingUntilModelIsLoaded) {
        try {
          if (waitingMLModelToLoad != null) {
            // For example, 2 seconds becomes 2_000_000_000 ns.
            status.indicator[waitingMLModelToLoad.inWholeNanoseconds, TimeUnit.NANOSECONDS]
          } else {
            // This waits with no time limit. A failed load surfaces as an ExecutionException,
            // which is not unwrapped here.
            status.indicator.get()
          }
        } catch (e: TimeoutException) {
          // The timeout ends only this wait; loading continues and the status stays Loading.
          throw MLModelNotReady(e)
        }
      } else {
        throw MLModelNotReady(null)
      }

      is MLModelStatus.NotAvailable<*, *> -> {
        throw status.exception
      }

      is MLModelStatus.NotLoaded<*, *> -> error(
        """
          ML model has not been loaded, call `loadMLModel` first
      """.trimIndent()
      )
    }
  }

  /**
   * Returns model if it is loaded, or null if it is still loading and blocking is not allowed or the waiting timed out.
   *
   * Otherwise, call [loadMLModel] using this [MLModelService], or use [allowBlockingUntilModelIsLoaded]
   *
   * @param allowBlockingUntilModelIsLoaded if model wasn't loaded yet, block the thread and wait.
   * You should not do it on EDT!
   * @param waitingMLModelToLoad if [allowBlockingUntilModelIsLoaded] is true, but model takes too much time to load,
   * cancel the waiting
   * @throws IllegalStateException if used this service before any [loadMLModel] invocation
   * */
  fun getMLModelOrNull(
    allowBlockingUntilModelIsLoaded: Boolean = false,
    waitingMLModelToLoad: Duration? = null,
  ): M? {
    return when (val status = lock.read { mlModelStatus }) {
      is MLModelStatus.Loaded<M, P> -> status.mlModel
      is MLModelStatus.Loading<M, P> -> if (allowBlockingUntilModelIsLoaded) {
        try {
          if (waitingMLModelToLoad != null) {
            status.indicator[waitingMLModelToLoad.inWholeNanoseconds, TimeUnit.NANOSECONDS]
          } else {
            // join throws an unchecked CompletionException, so the catch below applies only to the
            // timed get.
            status.indicator.join()
          }
        } catch (e: TimeoutException) {
          null
        } catch (e: ExecutionException) {
          // Rethrows the loader's own failure, without the ExecutionException wrapper.
          throw e.cause ?: e
        }
      } else {
        null
      }

      is MLModelStatus.NotAvailable<*, *> -> {
        throw status.exception
      }

      is MLModelStatus.NotLoaded<*, *> -> error(
        """
          ML model's loading process has not been started yet.
          You must explicitly call $this.loadMLModel
          """.trimIndent()
      )
    }
  }
}
