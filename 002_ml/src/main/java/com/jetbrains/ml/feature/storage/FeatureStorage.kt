package com.jetbrains.ml.feature.storage

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.feature.CaffeineCache
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureCache
import com.jetbrains.ml.feature.FeatureDeclarator
import com.jetbrains.ml.feature.FeatureFilter
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Thread-safe storage with lazily computed features.
 *
 * Features are computed and stored only while there is at least one subscriber;
 * subscribers read the stored features through their [Subscription].
 */
abstract class FeatureStorage<T : Any>(
    name: String,
    cacheFactory: () -> FeatureCache<T> = { CaffeineCache() },
) : FeatureDeclarator<T> {
    // Counts live subscriptions, and is only changed under the write lock.
    private var nSubscribers = 0
    private val lock = ReentrantReadWriteLock()
    private val cache = cacheFactory()
    override val unit: MLUnit<T> = MLUnit(name)

    /**
     * Proxy/View of [FeatureStorage] class.
     *
     * Would be disabled at [unsubscribe] call.
     * Should be thread-safe.
     */
    inner class Subscription : FeatureStorageView<T> {
        override val unit: MLUnit<T> = this@FeatureStorage.unit

        private var subscribed = true

        override fun peekFeatures(
            instances: Collection<Pair<T, Any>>,
            filter: FeatureFilter,
            complete: Boolean,
        ): Map<MLUnitInstance<T>, List<Feature>> = lock.read {
            // A subscription that has called unsubscribe throws IllegalArgumentException here
            // rather than reading stale storage.
            require(subscribed)
            cache
                .get(instances.map { (instance, disc) -> unit.with(instance, disc) })
                .mapValues { (_, features) -> FeatureFilter.filterWith(features, filter) }
                .mapValues { (_, features) -> selectFeatureList(features, filter, complete) }
        }

        override fun peekFeatures(
            instance: T,
            discriminator: Any,
            filter: FeatureFilter,
            complete: Boolean,
        ): List<Feature> = lock.read {
            require(subscribed)
            val key = unit.with(instance, discriminator)
            // getValue throws if the cache returns no entry for the key, so this relies on the
            // cache answering every requested key.
            cache
                .get(listOf(key)).getValue(key)
                .let { FeatureFilter.filterWith(it, filter) }
                .let { selectFeatureList(it, filter, complete) }
        }

        // Taken under the write lock so no read through this subscription overlaps the flag change
        // and counter decrement.
        fun unsubscribe(): Unit = lock.write {
            // A second unsubscribe throws, which keeps nSubscribers from being decremented twice
            // for one subscription.
            require(subscribed)
            subscribed = false
            nSubscribers--
        }
    }

    /**
     * Subscribe to updates.
     */
    fun subscribe(): Subscription = lock.write {
        // Incremented under the write lock, so a concurrent putFeatures sees either the old or the
        // new count, never a partial update.
        ++nSubscribers
        Subscription()
    }

    /**
     * Push features directly for given instance, according to given addition policy.
     *
     * In case there are no subscribers, features are neither computed nor stored.
     */
    fun putFeatures(
        instance: T,
        addToExisting: ExistingFeaturesPolicy = ExistingFeaturesPolicy.REPLACE,
        lazyFeatures: () -> Collection<Feature>,
    ) = lock.write {
        // With no subscribers the lambda is never invoked, so callers pay nothing for feature
        // computation nobody can read.
        if (nSubscribers != 0) {
            putFeaturesUnderLock(unit.with(instance), lazyFeatures(), addToExisting)
        }
    }

    /**
     * Push features for given instance, according to given addition policy, under given discriminator.
     *
     * In case there are no subscribers, features are neither computed nor stored.
     */
    fun putFeatures(
        instance: T,
        discriminator: Any,
        addToExisting: ExistingFeaturesPolicy,
        lazyFeatures: () -> Collection<Feature>,
    ) = lock.write {
        if (nSubscribers != 0) {
            putFeaturesUnderLock(unit.with(instance, discriminator), lazyFeatures(), addToExisting)
        }
    }

    /**
     * Push features according to given policy.
     *
     * NB: before the actual push applies empty request to featureList.
     * It never contains fields not accepted by declarations.
     */
    private fun putFeaturesUnderLock(
        instance: MLUnitInstance<T>,
        features: Collection<Feature>,
        addToExisting: ExistingFeaturesPolicy,
    ) {
        // Passing features through an empty request drops fields the declarations do not accept
        // before the policy merges them.
        val cleanFeatures = selectIncompleteFeatureList(features, filter = null)
        cache.put(
            instance,
            features = cleanFeatures,
            addToExisting,
        )
    }
}
