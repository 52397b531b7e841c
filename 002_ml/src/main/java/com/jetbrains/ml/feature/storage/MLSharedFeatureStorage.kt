/*
 * Keeps computed features for instances of one unit in a cache shared by subscribers, with every
 * access guarded by one read-write lock. Writers call putFeatures, but the lazy feature lambda
 * runs only after activate has installed a cache and while at least one Subscription is live.
 * Subscriptions read through the MLSharedStorageView methods under the read lock and get empty
 * results before activation. Each subscribe call must be paired with exactly one unsubscribe on
 * the returned Subscription, since the shared counter decides whether features get stored.
 */
package com.jetbrains.ml.feature.storage

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureDeclarator
import com.jetbrains.ml.feature.FeatureDeclarator.Companion.selectFeatureList
import com.jetbrains.ml.feature.FeatureFilter
import com.jetbrains.ml.feature.FeatureFilter.Companion.filterWith
import com.jetbrains.ml.feature.MLFeatureCache
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class MLSharedFeatureStorage<T> internal constructor(private val declarator: FeatureDeclarator<T>) {
  private val lock: ReentrantReadWriteLock = ReentrantReadWriteLock()

  /**
   * Stays null until activate runs; once set, it is never cleared here.
   */
  private var maybeInitializedState: ActivatedState? = null
  /**
   * Counts live Subscriptions: subscribe increments it, and unsubscribe decrements it.
   */
  private var nSubscribers: Int = 0

  private inner class ActivatedState(var cache: MLFeatureCache<T>)

  fun subscribe(): Subscription = lock.write {
    ++nSubscribers
    Subscription()
  }

  fun putFeatures(instance: T,
                  addToExisting: ExistingFeaturesPolicy = ExistingFeaturesPolicy.REPLACE,
                  lazyFeatures: () -> Collection<Feature>) = lock.write {
    val activatedState = maybeInitializedState
    // features are only computed when someone is listening
    if (activatedState != null && nSubscribers != 0) {
      // lazyFeatures runs while the write lock is held, so concurrent peeks wait until computing
      // and caching finish.
      putFeaturesUnderLock(activatedState, declarator.unit.with(instance), lazyFeatures(), addToExisting)
    }
  }

  fun putFeatures(instance: T,
                  discriminator: Any,
                  addToExisting: ExistingFeaturesPolicy,
                  lazyFeatures: () -> Collection<Feature>) = lock.write {
    val activatedState = maybeInitializedState
    if (activatedState != null && nSubscribers != 0) {
      putFeaturesUnderLock(activatedState, declarator.unit.with(instance, discriminator), lazyFeatures(), addToExisting)
    }
  }

  internal fun activate(cacheFactory: () -> MLFeatureCache<T>) = lock.write {
    // A second activation throws IllegalArgumentException instead of replacing the existing cache.
    require(maybeInitializedState == null)
    maybeInitializedState = ActivatedState(cacheFactory())
  }

  internal fun isActive() = lock.read {
    maybeInitializedState != null
  }

  private fun putFeaturesUnderLock(activatedState: ActivatedState, instance: MLUnitInstance<T>, features: Collection<Feature>, addToExisting: (Map<String, Feature>, Collection<Feature>) -> Unit) {
    val declaredFeatures = FeatureDeclarator.selectIncompleteFeatureList(declarator, features, null)
    activatedState.cache.put(instance, declaredFeatures, addToExisting)
  }

  inner class Subscription : MLSharedStorageView<T> {
    override val unit = declarator.unit
    private var subscribed = true

    override fun peekFeatures(
        instance: T,
        discriminator: Any,
        filter: FeatureFilter,
        complete: Boolean): List<Feature> = lock.read {
      // Peeking through a Subscription after unsubscribe throws IllegalArgumentException.
      require(subscribed)
      val unitInstance = unit.with(instance, discriminator)
      val maybeState = maybeInitializedState
      return if (maybeState == null) emptyList()
      else {
        declarator.selectFeatureList(maybeState.cache.get(listOf(unitInstance)).getValue(unitInstance).filterWith(filter), filter, complete)
      }
    }

    override fun peekFeatures(instances: Collection<Pair<T, Any>>, filter: FeatureFilter, complete: Boolean): Map<MLUnitInstance<T>, List<Feature>> = lock.read {
      require(subscribed)
      val maybeState = maybeInitializedState
      // withDefault makes getValue on this empty map return an empty list for any key, so callers
      // get the same empty result as from the single-instance overload.
      if (maybeState == null) return emptyMap<MLUnitInstance<T>, List<Feature>>().withDefault { emptyList() }
      else {
        val unitInstances = instances.map { unit.with(it.first, it.second) }
        val rawFeatures = maybeState.cache.get(unitInstances)
        // Each cached list is first filtered, then passed through selectFeatureList with the same
        // filter and completeness flag, keyed by unit instance.
        return rawFeatures
            .mapValues { (_, features) -> features.filterWith(filter) }
            .mapValues { (_, features) -> declarator.selectFeatureList(features, filter, complete) }
      }
    }

    fun unsubscribe() = lock.write {
      // The guard stops one Subscription from decrementing nSubscribers twice.
      require(subscribed)
      subscribed = false
      nSubscribers -= 1
    }
  }
}
