/*
 * Manages one subscription to the shared feature storages a task uses, with every change made
 * under a single lock. Activation subscribes to the storages and then notifies the task's joined
 * listener; deactivation unsubscribes and clears the subscription. When the task names no
 * storages, each method returns at once and the getter yields null.
 */
package com.jetbrains.ml.task

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.service.MLSharedFeaturesService
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.MLTaskPlatform
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@Suppress("UnstableApiUsage")
internal class MLSharedFeaturesManager<M : MLModel<P>, P>(
  private val storageNames: Collection<MLUnit<*>>,
  private val platform: MLTaskPlatform,
  private val taskId: String
) {
  private val activationLock = ReentrantLock()
  /**
   * Non-null exactly while the task is activated.
   */
  private var storagesSubscriptions: MLSharedFeaturesService.Subscription? = null

  fun getSharedStoragesSubscription(): MLSharedFeaturesService.Subscription? {
    activationLock.withLock {
      if (storageNames.isEmpty()) return null

      // Asking before activation throws IllegalArgumentException.
      return requireNotNull(storagesSubscriptions) { "Not subscribed to the shared storages yet" }
    }
  }

  fun activateSharedFeatures() {
    activationLock.withLock {
      if (storageNames.isEmpty()) return

      // Activating twice without deactivating in between throws IllegalArgumentException.
      require(storagesSubscriptions == null) {
                        """
        The task $taskId has already been activated.
        To avoid repetitive activation, use MLTask.ensureActive.
      """.trimIndent()
      }
      activateUnderLock()
    }
  }

  fun deactivateSharedFeatures() {
    activationLock.withLock {
      if (storageNames.isEmpty()) return
      // Deactivating when not active, including a second deactivation, throws
      // IllegalArgumentException.
      require(storagesSubscriptions != null) {
                        """
        The task $taskId has already been deactivated.
      """.trimIndent()
      }
      deactivateUnderLock()
    }
  }

  private fun deactivateUnderLock() {
    checkNotNull(storagesSubscriptions).unsubscribe()
    storagesSubscriptions = null
  }

  private fun activateUnderLock() {
    check(storagesSubscriptions == null)

    storagesSubscriptions = platform.featureSharingService.subscribeToStorages(storageNames)
    // The listener is told only after the subscription is stored, so a getter call from it already
    // sees the subscription.
    MLTaskPlatform.getJoinedTaskListener(platform, taskId).onActivated()
  }
}
