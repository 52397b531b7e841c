/*
 * Tracks the loading state of a task's model and hands the model out to callers.
 * startLoadingMLModel moves the status from NotLoaded to Loading and runs the task's loader on a
 * background executor, which then records Loaded or NotAvailable. unloadMLModel resets any state
 * to NotLoaded and cancels a pending load. getMLModel reads the status under the read lock and
 * returns the model, waits on the pending future, or throws.
 */
package com.jetbrains.ml.task

import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.MLTaskExecutor
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

internal class MLModelManager<M : MLModel<P>, P>(
  private val mlTask: MLTask<M, P>
) {
  /**
   * Read or replaced only while holding lock; a load in flight is recognised by the identity of
   * its Loading instance.
   */
  private var mlModelStatus: MLModelStatus<M, P> = MLModelStatus.NotLoaded()
  private val lock = ReentrantReadWriteLock()

  fun getMLModel(): M {
    return lock.read {
      when (val status = mlModelStatus) {
        is MLModelStatus.NotLoaded ->
          error(
            """
        ML task $mlTask's tree builder has not been activated.
        See method ${MLTask::class.java.name}.activateMLTreeBuilder
      """.trimIndent()
          )

        is MLModelStatus.Loading -> {
          // When blocking is disallowed, a caller that sees Loading gets MLModelNotReady with no
          // cause instead of waiting.
          if (mlTask.allowBlockingUntilModelIsLoaded) {
            val waitingTime = mlTask.waitingMLModelToLoad
            val model = if (waitingTime != null) {
              try {
                // A timed-out wait is rethrown as MLModelNotReady wrapping the TimeoutException; a
                // failed or cancelled load surfaces as the future's ExecutionException or
                // CancellationException, here and in the untimed get below.
                status.indicator.get(waitingTime.inWholeNanoseconds, TimeUnit.NANOSECONDS)
              } catch (e: TimeoutException) {
                throw MLModelNotReady(e)
              }
            } else {
              status.indicator.get()
            }
            model!!
          }
          else {
            throw MLModelNotReady(null)
          }
        }

        is MLModelStatus.Loaded -> {
          status.mlModel
        }

        is MLModelStatus.NotAvailable -> {
          throw status.exception
        }
      }
    }
  }

  /**
   * Loaded, Loading and NotAvailable go back to NotLoaded, so loading can start again.
   */
  fun unloadMLModel(): Any {
    return lock.write {
      when (val status = mlModelStatus) {
        is MLModelStatus.Loaded -> {
          mlModelStatus = MLModelStatus.NotLoaded()
        }

        is MLModelStatus.Loading -> {
          // Callers blocked on this future get a CancellationException, and the identity checks in
          // the background task stop it from overwriting the new NotLoaded status.
          status.indicator.cancel(true)
          mlModelStatus = MLModelStatus.NotLoaded()
        }

        is MLModelStatus.NotAvailable -> {
          mlModelStatus = MLModelStatus.NotLoaded()
        }

        is MLModelStatus.NotLoaded -> {}
      }
    }
  }

  fun startLoadingMLModel(taskExecutor: MLTaskExecutor, mlModelLoaderContext: Any?): CompletableFuture<Unit> {
    return lock.write {
      // Loading can start only from NotLoaded, so a second start without an unload in between
      // fails with IllegalStateException.
      check(this.mlModelStatus is MLModelStatus.NotLoaded) { "Status is '${this.mlModelStatus::class.java.simpleName}'" }

      val futureMLModel: CompletableFuture<M> = CompletableFuture()
      val loading = MLModelStatus.Loading<M, P>(futureMLModel)
      this.mlModelStatus = loading
      taskExecutor.submitToBackground {
        try {
          @Suppress("UNCHECKED_CAST")
          val mlModel = mlTask.mlModelLoader.loadModel(mlModelLoaderContext) as M
          // The future completes before the status becomes Loaded, so readers that saw Loading
          // still get the model. A status replaced by an unload meanwhile stays.
          futureMLModel.complete(mlModel)
          lock.write { if (mlModelStatus === loading) mlModelStatus = MLModelStatus.Loaded(mlModel) }
        } catch (e: Throwable) {
          futureMLModel.completeExceptionally(e)
          lock.write { if (mlModelStatus === loading) mlModelStatus = MLModelStatus.NotAvailable(e) }
          // Rethrown after the status is recorded, so the failure also propagates out of the
          // submitted task.
          throw e
        }
      }
    }
  }
}
