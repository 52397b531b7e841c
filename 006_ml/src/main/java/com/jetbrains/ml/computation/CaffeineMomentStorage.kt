/*
 * Caches feature computation results in a Caffeine cache capped at three entries, keyed by the
 * list of instances from a units map. A miss returns null only when tolerateEmptyCache is set;
 * otherwise require throws IllegalArgumentException.
 */
package com.jetbrains.ml.computation

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap

open class CaffeineMomentStorage(
  override val storageKeyUnitsSet: Set<MLUnit<*>>,
  private val tolerateEmptyCache: Boolean,
) : MomentStorage {
  private val cache: Cache<Any, FeatureComputationResult> = Caffeine.newBuilder()
    .maximumSize(3)
    .build()

  override fun putToStorage(storageKey: Any, value: FeatureComputationResult) {
    cache.put(storageKey, value)
  }

  override fun getFromStorage(storageKey: Any): FeatureComputationResult? =
    cache.getIfPresent(storageKey) ?: run {
      require(tolerateEmptyCache) {
        "In $this caffeine cache was empty for key $storageKey"
      }
      null
    }

  /**
   * Lists compare element by element, so the same instances in the same order reach the same cache
   * entry.
   */
  override fun getStorageKey(storageKeyUnits: MLUnitsMap): Any =
    storageKeyUnits.instances.map { it.instance }
}
