/*
 * Declares a store of feature computation results, keyed by values that getStorageKey derives from
 * a units map.
 */
package com.jetbrains.ml.feature.computation

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.unit.MLUnitsMap

interface MomentStorage {
  val storageKeyUnitsSet: Set<MLUnit<*>>

  fun putToStorage(storageKey: Any,
                   value: FeatureComputationResult)

  fun getFromStorage(storageKey: Any): FeatureComputationResult?

  fun getStorageKey(storageKeyUnits: MLUnitsMap): Any
}
