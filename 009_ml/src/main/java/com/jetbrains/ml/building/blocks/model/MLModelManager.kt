/*
 * Tracks one model through four states behind a read-write lock: not loaded, loading, loaded, and
 * failed with a stored exception. loadMLModel moves the state from NotLoaded to Loading, runs the
 * loader, then records Loaded or NotAvailable, and unloadMLModel returns the state to NotLoaded.
 * While a load is running, the getters either refuse or block on the loading future, with or
 * without the timeout, as the constructor flags decide. After a failed load, unloadMLModel must be
 * called before loadMLModel can run again.
 */
package com.jetbrains.ml.building.blocks.model

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.time.Duration

/**
 * A service to manage ML model lifetime.
 *
 * @param [M] an ML model.
 * @param [P] a prediction type.
 * @param [mlModelLoader] ML model loader that is used for loading the model.
 * @param [allowBlockingUntilModelIsLoaded] value indicating whether operation on getting [MLModel]
 * is allowed to be blocking if the model is not ready (e.g. currently being loaded).
 * @param [waitingMLModelToLoad] if non-null and not ready then timeout for waiting a model to load.
 * */
class MLModelManager<M: MLModel<out P>, out P>(
    private val mlModelLoader: MLModelLoader<out M, P>,
    private val allowBlockingUntilModelIsLoaded: Boolean = false,
    private val waitingMLModelToLoad: Duration? = null,
) {
    /**
     * This is replaced only while the write lock is held, and every read of it happens under a
     * lock.
     */
    private var mlModelStatus: MLModelStatus<M, P> = MLModelStatus.NotLoaded()
    private val readWriteLock = ReentrantReadWriteLock()

    fun unloadMLModel(): Any = readWriteLock.write {
        when (val status = mlModelStatus) {
            is MLModelStatus.Loaded -> {
                mlModelStatus = MLModelStatus.NotLoaded()
            }
            is MLModelStatus.Loading -> {
                // Cancelling the future wakes blocked readers with a CancellationException, but
                // the status stays Loading until loadMLModel records its outcome.
                status.indicator.cancel(true)
            }
            is MLModelStatus.NotAvailable -> {
                mlModelStatus = MLModelStatus.NotLoaded()
            }
            is MLModelStatus.NotLoaded -> {
                // already unloaded
            }
        }
    }

    suspend fun loadMLModel(
        features: Map<MLUnit<*>, List<FeatureDeclaration<*>>>,
        parameters: Map<String, Any?>? = null
    ): M {
        val futureMLModel = CompletableFuture<M>()
        readWriteLock.write {
            // A load may start only from NotLoaded, so a second call during Loading, after Loaded
            // or after a failure throws instead of replacing the state.
            if (mlModelStatus !is MLModelStatus.NotLoaded) {
                throw IllegalStateException("Status is '${mlModelStatus.javaClass.simpleName}'")
            }
            mlModelStatus = MLModelStatus.Loading(futureMLModel)
        }
        try {
            // The loader may suspend and resume on another thread, so it runs outside the lock;
            // readers meanwhile see Loading and wait on the future.
            val mlModel = mlModelLoader.loadModel(features, parameters)
            // The future is completed before the write lock is taken because getters blocked in
            // get() hold the read lock, and taking the write lock first would wait on them until
            // they time out, or forever if there is no timeout.
            futureMLModel.complete(mlModel)
            readWriteLock.write { mlModelStatus = MLModelStatus.Loaded(mlModel) }
            return mlModel
        } catch (ex: Throwable) {
            futureMLModel.completeExceptionally(ex)
            // The failure is stored so that later getter calls rethrow it, and it is also rethrown
            // to this caller.
            readWriteLock.write { mlModelStatus = MLModelStatus.NotAvailable(ex) }
            throw ex
        }
    }

    @Suppress("UNCHECKED_CAST")
    @get:JvmName("getMLModelOrThrow")
    val mlModelOrThrow: M
        get() {
            // Throws MLModelNotReady when a load is still running and blocking is off or the wait
            // times out, throws the stored exception after a failed load, and throws
            // IllegalStateException before any load. A waiting get() keeps holding the read lock.
            return readWriteLock.read {
                when (val status = mlModelStatus) {
                    is MLModelStatus.Loaded -> status.mlModel as M
                    is MLModelStatus.Loading -> {
                        if (allowBlockingUntilModelIsLoaded) {
                            if (waitingMLModelToLoad != null) {
                                try {
                                    // The timeout is passed in nanoseconds, so 2 seconds becomes
                                    // 2000000000, and a load that fails meanwhile surfaces from
                                    // get() as an ExecutionException.
                                    status.indicator.get(
                                        waitingMLModelToLoad.inWholeNanoseconds,
                                        TimeUnit.NANOSECONDS
                                    )!!
                                } catch (e: TimeoutException) {
                                    throw MLModelNotReady(cause = e)
                                }
                            } else {
                                status.indicator.get()!!
                            }
                        } else {
                            throw MLModelNotReady(null)
                        }
                    }
                    is MLModelStatus.NotAvailable -> {
                        throw status.exception
                    }
                    is MLModelStatus.NotLoaded -> {
                        throw IllegalStateException("ML model has not been loaded")
                    }
                }
            }
        }

    @Suppress("UNCHECKED_CAST")
    val modelOrNull: M?
        get() {
            // Handles the states the same way as mlModelOrThrow, except that a still-running load
            // yields null instead of MLModelNotReady.
            return readWriteLock.read {
                when (val status = mlModelStatus) {
                    is MLModelStatus.Loaded -> status.mlModel as M
                    is MLModelStatus.Loading -> {
                        if (allowBlockingUntilModelIsLoaded) {
                            if (waitingMLModelToLoad != null) {
                                try {
                                    status.indicator.get(
                                        waitingMLModelToLoad.inWholeNanoseconds,
                                        TimeUnit.NANOSECONDS
                                    ) as M
                                } catch (e: TimeoutException) {
                                    null
                                }
                            } else {
                                status.indicator.get() as M?
                            }
                        } else {
                            null
                        }
                    }
                    is MLModelStatus.NotAvailable -> {
                        throw status.exception
                    }
                    is MLModelStatus.NotLoaded -> {
                        throw IllegalStateException(
                            """
                            ML model's loading process has not been started yet.
                            You must explicitly call $this.loadMLModel
                            """.trimIndent()
                        )
                    }
                }
            }
        }
}
