/*
 * Groups feature storages by their MLUnit and gives one combined subscription over all of them.
 * The inner Subscription shares the set's read-write lock: subscribing and unsubscribing take the
 * write lock, and view lookups take the read lock. After the single allowed unsubscribe, getView
 * and peekFeatures fail.
 */
package com.jetbrains.ml.feature.storage

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureDeclaration
import com.jetbrains.ml.feature.FeatureFilter
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class FeatureStorageSet(val storages: Collection<FeatureStorage<*>>) {

    private val lock = ReentrantReadWriteLock()
    /**
     * This map is rebuilt on every access; if two storages share a unit, associateBy keeps the
     * later one.
     */
    private val storagesMap get() = storages.associateBy { storage -> storage.unit }

    val featureDeclarations: Map<MLUnit<*>, List<FeatureDeclaration<*>>>
        get() = lock.read {
            storagesMap.mapValues { (_, storage) ->
                storage.featureDeclarations
            }
        }

    fun subscribe(): Subscription = lock.write {
        Subscription(storagesMap.mapValues { (_, storage) ->
            storage.subscribe()
        })
    }

    inner class Subscription(
        private val storageSubscriptions: Map<MLUnit<*>, FeatureStorage<*>.Subscription>,
    ) {
        private var unsubscribed = false

        fun <T : Any> getView(storageName: MLUnit<T>): FeatureStorageView<T> = lock.read {
            // Throws IllegalArgumentException once unsubscribe has run, and requireNotNull throws
            // when this set has no storage for the unit.
            require(!unsubscribed)
            @Suppress("UNCHECKED_CAST")
            requireNotNull(storageSubscriptions[storageName]) as FeatureStorage<T>.Subscription
        }

        /**
         * getValue throws if the map returned by the view has no entry equal to the given
         * instance.
         */
        fun <T : Any> peekFeatures(
            instance: MLUnitInstance<T>,
            featureFilter: FeatureFilter,
            requireCompleteness: Boolean,
        ): List<Feature> =
            getView(instance.unit)
                .peekFeatures(listOf(instance.instance to instance.discriminator), featureFilter, requireCompleteness)
                .getValue(instance)


        fun unsubscribe() = lock.write {
            // A second unsubscribe throws instead of unsubscribing the storages again.
            require(!unsubscribed)
            unsubscribed = true
            for ((_, storageView) in storageSubscriptions) {
                storageView.unsubscribe()
            }
        }
    }
}
