/*
 * Stores features per MLUnitInstance in a Caffeine cache whose entries expire after a period
 * without access, one minute by default; put merges new features into a per-instance map with
 * string keys, and get returns each map's values as a list.
 */
package com.jetbrains.ml.features.api.feature

import com.github.benmanes.caffeine.cache.Caffeine
import com.jetbrains.ml.features.api.MLUnitInstance
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.toJavaDuration

/**
 * Implementation of [FeatureCache] using the Caffeine library.
 */
class CaffeineCache<T>(expireAfterAccess: Duration = 1.minutes) : FeatureCache<T> {
  private val caffeine =
    Caffeine.newBuilder()
      .expireAfterAccess(expireAfterAccess.toJavaDuration())
      .build<MLUnitInstance<*>, MutableMap<String, Feature>>()

  override fun put(
    instance: MLUnitInstance<T>,
    features: Collection<Feature>,
    addToExisting: (MutableMap<String, Feature>, Collection<Feature>) -> Unit,
  ) {
    // Creates an empty insertion-ordered map on the first put for this key; the caller's
    // addToExisting decides how new features merge.
    val existingFeatures =
      caffeine.get(instance) { _ -> LinkedHashMap<String, Feature>() }!!
    addToExisting(existingFeatures, features)
  }

  @Suppress("UNCHECKED_CAST") // cache keys are typed as MLUnitInstance<*>
  override fun get(instances: Collection<MLUnitInstance<T>>): Map<MLUnitInstance<T>, List<Feature>> {
    // The loader returns no entries, so instances not in the cache are left out of the result.
    return caffeine
      .getAll(instances) { _ -> LinkedHashMap<MLUnitInstance<*>, MutableMap<String, Feature>>() }!!
      .mapValues { (_, value) -> value.values.toList() }
      as Map<MLUnitInstance<T>, List<Feature>>
  }
}
