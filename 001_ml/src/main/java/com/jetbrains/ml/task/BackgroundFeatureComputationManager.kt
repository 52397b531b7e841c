/*
 * Tracks whether a task's background feature computations are subscribed, with one lock guarding
 * the subscription collection. activate and ensureActive subscribe every declared computation
 * moment to the task and then notify the platform's joined task listener. deactivate unsubscribes
 * them all and clears the state, so the task can be activated again later. When no computation
 * moments are declared, every call returns at once and the manager always counts as ready.
 * computationsSubscriptions throws until activation, so a session can only be created after
 * activation.
 */
package com.jetbrains.ml.task

import com.jetbrains.ml.feature.computation.FeaturesComputationMoment
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiPlatform.Companion.getJoinedTaskListener
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Provide ability to activate/deactivate computations and check that computations run in
 * background if [FeaturesComputationMoment] declared in [MLTask]
 *
 * Computations defined by [FeaturesComputationMoment] could be slow. Since they are computed in
 * background to not slow down predictor, user should know if these background computations are
 * executing. [activate] should be called to acknowledge the fact that
 * background computations would be executed
 */
class BackgroundFeatureComputationManager<M : MLModel<P>, P>(
  private val featuresComputationMoments: Collection<FeaturesComputationMoment<*>>,
  private val platform: MLApiPlatform,
  private val taskId: String
) {

  private val activationLock = ReentrantLock()

  /**
   * Null means inactive. Non-null holds one subscription per entry of featuresComputationMoments,
   * in the same order.
   */
  private var computationMomentsSubscriptions:
      Collection<FeaturesComputationMoment<*>.Subscription>? = null

  /**
   * Subscribes only when not yet active, so repeated calls are harmless, unlike activate.
   */
  fun ensureActive(mlTask: MLTask<M, P>) {
    activationLock.withLock {
      if (featuresComputationMoments.isEmpty()) return
      if (computationMomentsSubscriptions == null) {
        activateUnderLock(mlTask)
      }
    }
  }

  /**
   * A second call without deactivate in between fails the require with IllegalArgumentException.
   */
  fun activate(mlTask: MLTask<M, P>) {
    activationLock.withLock {
      if (featuresComputationMoments.isEmpty()) return
      require(computationMomentsSubscriptions == null) {
        """
        The task $taskId has already been activated.
        To avoid repetitive activation, use MLTask.ensureActive.
      """.trimIndent()
      }
      activateUnderLock(mlTask)
    }
  }

  /**
   * Throws IllegalArgumentException if the task is not active, including when it was never
   * activated.
   */
  fun deactivate() {
    activationLock.withLock {
      if (featuresComputationMoments.isEmpty()) return
      require(computationMomentsSubscriptions != null) {
        """
        The task $taskId has already been deactivated.
      """.trimIndent()
      }
      deactivateUnderLock()
    }
  }

  /**
   * With no declared moments nothing has to run in the background, so it is reported ready.
   */
  val isReady
    get() =
      activationLock.withLock {
        if (featuresComputationMoments.isEmpty()) {
          true
        } else {
          computationMomentsSubscriptions != null
        }
      }

  /**
   * Returns an empty list when no moments are declared. Otherwise it throws
   * IllegalArgumentException until activation.
   */
  val computationsSubscriptions: Collection<FeaturesComputationMoment<*>.Subscription>
    get() =
      activationLock.withLock {
        if (featuresComputationMoments.isEmpty()) {
          emptyList()
        } else {
          computationMomentsSubscriptions
            ?: throw IllegalArgumentException(
              """
        ML task $taskId's background feature computations are not ready.

        The ML task $taskId has declared that it uses some '${FeaturesComputationMoment::class.java}'s,
        which are independent from the task's sessions. This implies, that you should explicitly tell,
        when you start creating ML sessions in $taskId, so that the background computations would be ready.

        !!! Solution: before the first ${taskId}'s ML session, call MLTask.activate() to enable background computations,
        and MLTask.deactivate() when the task will not be used, to save background computations.

      """.trimIndent()
            )
        }
      }

  private fun deactivateUnderLock() {
    // checkNotNull would throw IllegalStateException if inactive, but deactivate has already
    // verified this.
    checkNotNull(computationMomentsSubscriptions).forEach { it.unsubscribe() }
    computationMomentsSubscriptions = null
  }

  private fun activateUnderLock(mlTask: MLTask<M, P>) {
    // Both callers have already checked for null, so this check only guards the invariant.
    check(computationMomentsSubscriptions == null)
    computationMomentsSubscriptions = featuresComputationMoments.map { it.subscribe(mlTask) }
    // The listener runs only after all subscriptions are stored. If a subscribe call throws, the
    // field stays null and the listener is not called.
    platform.getJoinedTaskListener(taskId).onActivated()
  }
}
