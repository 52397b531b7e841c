/*
 * Keeps one FeatureStorage per MLUnit, created lazily from the declarators that the subclass
 * returns from getDeclarations. Callers either take a single storage through getStorage, which
 * activates it, or subscribe to several storages at once. The same map backs both paths, so they
 * share one storage object per unit. A single read-write lock serializes activation, subscribing
 * and unsubscribing, while declaration lookups and views take the shared read lock.
 */
package com.jetbrains.ml.feature.service

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.CaffeineCache
import com.jetbrains.ml.feature.FeatureCache
import com.jetbrains.ml.feature.FeatureDeclaration
import com.jetbrains.ml.feature.FeatureDeclarator
import com.jetbrains.ml.feature.storage.FeatureStorage
import com.jetbrains.ml.feature.storage.FeatureStorageView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

abstract class FeatureStoragesService {
    private val lock: ReentrantReadWriteLock = ReentrantReadWriteLock()
    private val storages: MutableMap<MLUnit<*>, FeatureStorage<*>> = ConcurrentHashMap()

    protected abstract fun getDeclarations(): Map<MLUnit<*>, FeatureDeclarator<*>>

    /**
     * Throws through getValue if any unit has no declarator; declarations are flattened per
     * declarator unit, and absent units read as an empty list through withDefault.
     */
    fun getFeatureDeclarations(storages: Collection<MLUnit<*>>): Map<MLUnit<*>, List<FeatureDeclaration<*>>> {
        return lock.read {
            storages.map { getDeclarations().getValue(it) }.groupBy { it.unit }
                .mapValues { it.value.flatMap { storage -> storage.featureDeclarations } }.withDefault { emptyList() }
        }
    }

    // Activates the storage with a cache from cacheFactory unless it is already active
    fun <T> getStorage(
        storageName: MLUnit<T>,
        cacheFactory: () -> FeatureCache<T> = { CaffeineCache() },
        okIfAlreadyActive: Boolean = false,
    ): FeatureStorage<T> {
        return lock.write {
            // The cast is unchecked; only the require below ties the declarator back to the
            // requested unit.
            val declarator = getDeclarations()[storageName] as FeatureDeclarator<T>?
                ?: throw IllegalArgumentException("Shared feature storage '${storageName}' was not found in the registry")
            require(declarator.unit == storageName)

            // Reuses a storage already created by subscribeToStorages, so activation can follow
            // subscription.
            val existingStorage = storages.computeIfAbsent(storageName) { FeatureStorage(declarator) } as FeatureStorage<T>

            // A second call fails unless okIfAlreadyActive is set, and then cacheFactory is not
            // used.
            if (existingStorage.isActive) {
                require(okIfAlreadyActive) { "Storage $storageName has already been activated" }
            } else {
                existingStorage.activate(cacheFactory)
            }

            existingStorage
        }
    }

    inner class Subscription(private val storageSubscriptions: Map<MLUnit<*>, FeatureStorage<*>.Subscription>) {
        /**
         * Read and written only under the service lock; once set, view and unsubscribe both throw.
         */
        private var unsubscribed: Boolean = false

        fun <T> view(storageName: MLUnit<T>): FeatureStorageView<T> {
            return lock.read {
                require(!unsubscribed)
                // Throws if the unit was not part of this subscription.
                requireNotNull(storageSubscriptions[storageName]) as FeatureStorage<T>.Subscription
            }
        }

        fun unsubscribe() {
            lock.write {
                require(!unsubscribed)
                unsubscribed = true
                storageSubscriptions.forEach { (_, subscription) ->
                    subscription.unsubscribe()
                }
            }
        }
    }

    fun subscribeToStorages(storageUnits: Iterable<MLUnit<*>>): Subscription {
        return lock.write {
            val storageSubscriptions = storageUnits.associateWith { storageUnit ->
                val declarator = requireNotNull(getDeclarations()[storageUnit])
                val existingStorage: FeatureStorage<*> =
                    storages.computeIfAbsent(storageUnit) { FeatureStorage(declarator) }
                existingStorage.subscribe()
            }
            Subscription(storageSubscriptions)
        }
    }

    /**
     * Shorthand for units whose type parameter is Unit.
     */
    fun subscribeToStorages(vararg names: MLUnit<Unit>): Subscription {
        return subscribeToStorages(names.toList())
    }
}
