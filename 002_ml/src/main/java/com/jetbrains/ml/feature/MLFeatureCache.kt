/*
 * Stores features per MLUnitInstance; put leaves merging into already stored features to the
 * caller's callback, and get reads many instances at once.
 */
package com.jetbrains.ml.feature

import com.jetbrains.ml.MLUnitInstance

interface MLFeatureCache<T> {
  fun put(
    instance: MLUnitInstance<T>,
    features: Collection<Feature>,
    addToExisting: (presentFeatures: Map<String, Feature>, newFeatures: Collection<Feature>) -> Unit,
  )

  fun get(instances: Collection<MLUnitInstance<T>>): Map<MLUnitInstance<T>, List<Feature>>
}
