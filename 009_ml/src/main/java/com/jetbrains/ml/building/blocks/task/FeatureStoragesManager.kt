/*
 * Keeps one subscription per storage set under one lock, so activate must come before
 * getStoragesSubscription or deactivate, and cannot repeat without deactivating first.
 */
package com.jetbrains.ml.building.blocks.task

import com.jetbrains.ml.features.api.feature.storage.FeatureStorageSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * This class provides safe loading/unloading feature sets from storages shared between components
 */
class FeatureStoragesManager(private val storages: List<FeatureStorageSet>) {
  private val lock = ReentrantLock()
  private var storagesSubscriptions: List<FeatureStorageSet.Subscription>? = null

  fun getStoragesSubscription(level: Int): FeatureStorageSet.Subscription = lock.withLock {
    // level indexes subscriptions in the order of storages, so an out-of-range level throws
    // IndexOutOfBoundsException, and calling before activation throws IllegalStateException.
    checkNotNull(storagesSubscriptions)[level]
  }

  fun activateSharedFeatures() = lock.withLock {
    check(storagesSubscriptions == null)
    storagesSubscriptions = storages.map { it.subscribe() }
  }

  fun deactivateSharedFeatures() = lock.withLock {
    checkNotNull(storagesSubscriptions).forEach { it.unsubscribe() }
    storagesSubscriptions = null
  }
}
