/*
 * Caches features per MLUnitInstance in Caffeine, evicting entries left unaccessed past the expiry
 * (one minute by default); each entry is a mutable name-keyed map that put extends through the
 * caller's addToExisting.
 */
package com.jetbrains.ml.feature

import com.github.benmanes.caffeine.cache.Caffeine
import com.jetbrains.ml.MLUnitInstance
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration

class CaffeineCache<T : Any>(expireAfterAccess: Duration = 1.toDuration(DurationUnit.MINUTES)) : FeatureCache<T> {
  private val caffeine = Caffeine.newBuilder()
    .expireAfterAccess(expireAfterAccess.toJavaDuration())
    .build<MLUnitInstance<*>, MutableMap<String, Feature>>()

  override fun put(instance: MLUnitInstance<T>,
                   features: Collection<Feature>,
                   addToExisting: (MutableMap<String, Feature>, Collection<Feature>) -> Unit) {
    // Unseen instances get a fresh empty map first.
    caffeine.get(instance) { mutableMapOf() }!!.let { addToExisting(it, features) }
  }

  /**
   * Keys are stored as MLUnitInstance<*>, hence the cast; the loader returns an empty map, so
   * uncached instances are absent from the result.
   */
  @Suppress("UNCHECKED_CAST")
  override fun get(instances: Collection<MLUnitInstance<T>>): Map<MLUnitInstance<T>, List<Feature>> =
    caffeine.getAll(instances) { mutableMapOf() }!!.mapValues { (_, features) -> features.values.toList() } as Map<MLUnitInstance<T>, List<Feature>>
}
