package com.jetbrains.ml.feature.service

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.CaffeineCache
import com.jetbrains.ml.feature.FeatureDeclaration
import com.jetbrains.ml.feature.FeatureDeclarator
import com.jetbrains.ml.feature.MLFeatureCache
import com.jetbrains.ml.feature.storage.MLSharedFeatureStorage
import com.jetbrains.ml.feature.storage.MLSharedStorageView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * A service that is responsible for holding shared feature storages.
 * The service also controls the lifetime of any shared features storages, activating and deactivating them.
 * The service also takes care that only one instance of one storage exists during the service lifetime.
 */
class MLSharedFeaturesService(
    private val storageFeatures: Map<MLUnit<*>, FeatureDeclarator<*>>
) {
    /**
     * If two declarators share a unit, the later one wins.
     */
    constructor(storageFeatures: Collection<FeatureDeclarator<*>>) : this(storageFeatures.associateBy { it.unit })

    private val lock = ReentrantReadWriteLock()
    private val storages = ConcurrentHashMap<MLUnit<*>, MLSharedFeatureStorage<*>>()

    /**
     * Collects the feature declarations for every required storage
     */
    fun getFeatureDeclarations(storageUnits: List<MLUnit<*>>): Map<MLUnit<*>, List<FeatureDeclaration<*>>> {
        lock.read {
            return storageUnits.map {
                // An unknown unit throws NoSuchElementException.
                storageFeatures.getValue(it)
            }.groupBy {
                it.unit
            }.mapValues { (_, feature) ->
                feature.flatMap {
                    it.featureDeclarations
                }
            }.withDefault {
                // Only getValue on the result falls back to an empty list for a unit that is not a
                // key; get still returns null.
                emptyList()
            }
        }
    }

    /**
     * Get an instance to a shared feature storage [storageName].
     * The first to call this method will [MLSharedFeatureStorage.activate] the storage
     * so that it is ready to use.
     * [cacheFactory] is passed to the storage on [MLSharedFeatureStorage.activate]
     * @param okIfAlreadyActive if true, does nothing in case the storage is already active
     */
    fun <T> getStorage(
        storageName: MLUnit<T>,
        cacheFactory: () -> MLFeatureCache<T> = { CaffeineCache() },
        okIfAlreadyActive: Boolean = false
    ): MLSharedFeatureStorage<T> {
        return lock.write {
            val declarator = requireNotNull(storageFeatures[storageName]) {
                "Shared feature storage '$storageName' was not found in the registry"
            }
            require(declarator.unit == storageName)
            @Suppress("UNCHECKED_CAST")
            val storage = storages.computeIfAbsent(storageName) {
                MLSharedFeatureStorage(declarator)
            } as MLSharedFeatureStorage<T>
            // A repeated call throws unless okIfAlreadyActive is set, and in that case
            // cacheFactory is not used.
            if (storage.isActive) {
                require(okIfAlreadyActive) { "Storage $storageName has already been activated" }
            } else {
                storage.activate(cacheFactory)
            }

            storage
        }
    }

    fun subscribeToStorages(storageUnits: Iterable<MLUnit<*>>): Subscription {
        return lock.write {
            val subscriptions = storageUnits.associateWith { storageUnit ->
                val declarator = requireNotNull(storageFeatures[storageUnit])
                // The storage is created here if needed but is not activated.
                storages.computeIfAbsent(storageUnit) {
                    MLSharedFeatureStorage(declarator)
                }.subscribe()
            }
            Subscription(subscriptions)
        }
    }

    fun subscribeToStorages(vararg names: MLUnit<Unit>) = subscribeToStorages(names.toList())

    inner class Subscription(private val storageSubscriptions: Map<MLUnit<*>, MLSharedFeatureStorage<*>.Subscription>) {
        private var unsubscribed = false

        fun <T> view(storageName: MLUnit<T>): MLSharedStorageView<T> {
            return lock.read {
                // Calling view after unsubscribe throws IllegalArgumentException.
                require(!unsubscribed)
                @Suppress("UNCHECKED_CAST")
                requireNotNull(storageSubscriptions[storageName]) as MLSharedStorageView<T>
            }
        }

        fun unsubscribe() {
            return lock.write {
                // A second unsubscribe throws, so the storage subscriptions are released only
                // once.
                require(!unsubscribed)
                unsubscribed = true
                for ((_, subscription) in storageSubscriptions) {
                    subscription.unsubscribe()
                }
            }
        }
    }
}
