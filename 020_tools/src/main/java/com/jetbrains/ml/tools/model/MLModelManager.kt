package com.jetbrains.ml.tools.model

import com.jetbrains.ml.api.model.MLModel
import com.jetbrains.ml.api.model.MLModelLoader
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.time.Duration

class MLModelManager<M : MLModel<P>, P> private constructor(
  private val mlModelLoader: MLModelLoader<M, P>,
  private val allowBlockingUntilModelIsLoaded: Boolean = false,
  private val waitingMLModelToLoad: Duration? = null,
) {

  private var mlModelStatus: MLModelStatus<M, P> = MLModelStatus.NotLoaded()

  private val lock = ReentrantReadWriteLock()

  /**
   * Provides a thread-safe access to the ML model.
   *
   * If the model has not been loaded, an exception will be raised.
   */
  fun getMLModelOrThrow(): M = lock.read {
    when (val status = mlModelStatus) {
      is MLModelStatus.Loaded -> status.mlModel
      is MLModelStatus.Loading -> {
        if (allowBlockingUntilModelIsLoaded) {
          (if (waitingMLModelToLoad != null) {
            try {
              // The timeout is passed in nanoseconds. Expiry surfaces as MLModelNotReady with the
              // TimeoutException as cause.
              status.indicator.get(
                timeout = waitingMLModelToLoad.inWholeNanoseconds,
                unit = TimeUnit.NANOSECONDS
              )
            } catch (exc: TimeoutException) {
              throw MLModelNotReady(exc)
            }
          } else {
            // With no timeout configured, this waits as long as the load takes.
            status.indicator.get()
          })!!
        } else {
          // Without blocking allowed, a model still loading is reported the same way as a
          // timed-out wait.
          throw MLModelNotReady(cause = null)
        }
      }

      is MLModelStatus.NotAvailable -> throw status.exception
      is MLModelStatus.NotLoaded -> throw IllegalStateException(
        "ML model has not been loaded"
      )
    }
  }

  /**
   * Provides a thread-safe access to the ML model.
   *
   * If the model is still being loaded and cannot be waited for,
   * null is returned.
   *
   * If the model loading process failed in some way or has not been started, exception is thrown.
   */
  fun getModelOrNull(): M? = lock.read {
    when (val status = mlModelStatus) {
      is MLModelStatus.Loaded -> status.mlModel
      is MLModelStatus.Loading ->
        if (allowBlockingUntilModelIsLoaded) {
          if (waitingMLModelToLoad == null) {
            // With no timeout configured, this waits as long as the load takes.
            return@read status.indicator.get()
          }

          try {
            status.indicator.get(
              timeout = waitingMLModelToLoad.inWholeNanoseconds,
              unit = TimeUnit.NANOSECONDS,
            )
          } catch (exc: TimeoutException) {
            // Unlike getMLModelOrThrow, a timed-out wait gives null instead of throwing.
            null
          }
        } else null

      is MLModelStatus.NotAvailable -> throw status.exception
      is MLModelStatus.NotLoaded -> throw IllegalStateException(
        """
        ML model's loading process has not been started yet.
        You must explicitly call $this.loadMLModel
        """.trimIndent()
      )
    }
  }

  /**
   * Unloads the model if it has been loaded. If the model is currently being loaded, its loading indicator is cancelled.
   */
  fun unloadMLModel(): Any = lock.write {
    when (val status = mlModelStatus) {
      is MLModelStatus.Loaded -> {
        mlModelStatus = MLModelStatus.NotLoaded()
      }

      is MLModelStatus.Loading -> {
        // The status stays Loading here; cancelling makes waiting get() calls throw
        // CancellationException.
        status.indicator.cancel(true)
      }

      is MLModelStatus.NotAvailable -> {
        // Resetting a failed load to NotLoaded is what allows loadMLModel to be called again.
        mlModelStatus = MLModelStatus.NotLoaded()
      }

      is MLModelStatus.NotLoaded -> {
      }
    }
  }

  /**
   * This method will block until the model is loaded, which may take significant time
   */
  fun loadMLModel(executor: ExecutorService, parameters: Map<String, Any>? = null): M {
    val futureMLModel = CompletableFuture<M>()
    lock.write {
      // Loading again after a failure throws here, because a failed load leaves NotAvailable;
      // unloadMLModel must reset it to NotLoaded first.
      check(mlModelStatus is MLModelStatus.NotLoaded) {
        "Status is '${mlModelStatus::class.java.simpleName}'"
      }

      // Loading is recorded before the loader runs, so any failure below replaces it with
      // NotAvailable rather than leaving Loading.
      mlModelStatus = MLModelStatus.Loading(futureMLModel)
    }

    // The load runs outside the lock, so getters meanwhile see Loading instead of waiting for the
    // lock.
    try {
      val mlModel = mlModelLoader.loadModelBlocking(executor, parameters)
      // Completing the indicator releases callers blocked in get() on it.
      futureMLModel.complete(mlModel)
      lock.write { mlModelStatus = MLModelStatus.Loaded(mlModel) }
      return mlModel
    } catch (exc: Throwable) {
      // The error is kept so later getters rethrow it, and is also rethrown to this caller.
      futureMLModel.completeExceptionally(exc)
      lock.write { mlModelStatus = MLModelStatus.NotAvailable(exc) }
      throw exc
    }
  }
}
