/*
 * Tracks whether an ML task's background feature-computation subscriptions are live, and guards
 * every read and change of that state with one lock. activate or ensureActive subscribe the task
 * to each declared computation moment and then notify the platform's joined task listener.
 * deactivate unsubscribes them all and clears the stored collection. getComputationsSubscriptions
 * hands out the live subscriptions and fails with guidance text while the task is inactive. With
 * no declared moments, the task counts as always ready and the other calls return without doing
 * anything.
 */
package com.jetbrains.ml.session

import com.jetbrains.ml.MLTask
import com.jetbrains.ml.computation.FeaturesComputationMoment
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.MLApiPlatform
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class BackgroundFeatureComputationManager<M, P>(
  private val featuresComputationMoments: Collection<FeaturesComputationMoment<*>>,
  private val platform: MLApiPlatform,
  private val taskId: String,
) where M : MLModel<out P> {
  /**
   * Every public method holds this lock, so checking the subscriptions and changing them happen as
   * one step; the UnderLock helpers rely on their callers already holding it.
   */
  private val activationLock = ReentrantLock()

  /**
   * Null means inactive; otherwise it holds one subscription per computation moment, in the
   * collection's iteration order.
   */
  private var computationMomentsSubscriptions: Collection<FeaturesComputationMoment<*>.Subscription>? =
    null

  fun isReady(): Boolean {
    activationLock.withLock {
      if (featuresComputationMoments.isEmpty()) return true
      return computationMomentsSubscriptions != null
    }
  }

  fun getComputationsSubscriptions(): Collection<FeaturesComputationMoment<*>.Subscription> {
    activationLock.withLock {
      if (featuresComputationMoments.isEmpty()) return emptyList()
      // While the task is inactive, this throws with the guidance text.
      return requireNotNull(computationMomentsSubscriptions) {
        """
        ML task $taskId's background feature computations are not ready.

        The ML task $taskId has declared that it uses some '${FeaturesComputationMoment::class.java}'s,
        which are independent from the task's sessions. This implies, that you should explicitly tell,
        when you start creating ML sessions in $taskId, so that the background computations would be ready.

        !!! Solution: before the first $taskId's ML session, call MLTask.activate() or MLTask.ensureActive() to enable background computations,
        and MLTask.deactivate() when the task will not be used, to save background computations.

      """.trimIndent()
      }
    }
  }

  fun ensureActive(mlTask: MLTask<M, P>) {
    activationLock.withLock {
      if (featuresComputationMoments.isEmpty()) return
      // Unlike activate, a repeated call on an already active task returns quietly instead of
      // failing.
      if (computationMomentsSubscriptions != null) return
      activateUnderLock(mlTask)
    }
  }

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

  private fun deactivateUnderLock() {
    // checkNotNull restates the precondition that deactivate has already verified.
    for (subscription in checkNotNull(computationMomentsSubscriptions)) {
      subscription.unsubscribe()
    }
    computationMomentsSubscriptions = null
  }

  private fun activateUnderLock(mlTask: MLTask<M, P>) {
    check(computationMomentsSubscriptions == null)
    computationMomentsSubscriptions = featuresComputationMoments.map {
      it.subscribe(mlTask)
    }
    // Runs after the field is assigned and while the lock is still held, so other threads calling
    // isReady wait until the listener returns.
    MLApiPlatform.getJoinedTaskListener(platform, taskId).onActivated()
  }
}
