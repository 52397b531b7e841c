/*
 * Adds a write method to MLUnitsMap, with an indexing set operator that forwards to it.
 */
package com.jetbrains.ml.building.blocks.unit

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.MLUnitsMap

interface MutableMLUnits : MLUnitsMap {
  fun <T : Any> putLevelUnitInstance(mlUnit: MLUnit<T>, instance: T)

  operator fun <T : Any> set(mlUnit: MLUnit<T>, instance: T) = putLevelUnitInstance(mlUnit, instance)
}
