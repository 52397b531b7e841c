/*
 * Stores unit instances in a map keyed by MLUnit, exposed through the MLUnitsMap and
 * MutableMLUnits interfaces. Each unit can be put only once, and looking up a missing unit throws.
 * The companion builds a storage either by copying a single map or by merging several maps, and a
 * unit present in two merged maps makes the merge fail.
 */
package com.jetbrains.ml.building.blocks.unit

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.MLUnitInstance
import com.jetbrains.ml.features.api.MLUnitsMap

class MLInstanceStorage : MutableMLUnits {
  private val storage = mutableMapOf<MLUnit<*>, Any>()

  override val units: Set<MLUnit<*>>
    get() = storage.keys

  override val instances: Set<MLUnitInstance<*>>
    get() = storage.map { (mlUnit, instance) -> mlUnit.withUnsafe(instance) }.toSet()

  /**
   * This unchecked cast relies on putLevelUnitInstance having stored a value of the unit's own
   * type.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T : Any, P> MLUnit<T>.withUnsafe(instance: P): MLUnitInstance<T> = with(instance as T)

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getInstance(unit: MLUnit<T>): T = storage.getOrElse(unit) {
    // require(false) always throws, so this lambda never yields a value for the cast below.
    require(false) {
      "Unit not found: $unit"
    }
  } as T

  override fun <T : Any> putLevelUnitInstance(mlUnit: MLUnit<T>, instance: T) {
    require(!contains(mlUnit)) {
      "Level unit $mlUnit is already registered in the storage. Old value: '${storage[mlUnit]}', new value: '${instance}'"
    }
    storage[mlUnit] = instance
  }

  companion object {
    fun copyOf(levelUnits: MLUnitsMap): MLInstanceStorage {
      val storage = MLInstanceStorage()
      for (it in levelUnits.units) {
        putInstance(storage, levelUnits, it)
      }
      return storage
    }

    fun joined(levelUnits: Iterable<MLUnitsMap>): MLUnitsMap {
      val commonStorage = MLInstanceStorage()
      for (it in levelUnits) {
        for (mlUnit in it.units) {
          // The call goes through a generic helper so the unit's type parameter is captured for
          // the typed get and set.
          commonStorage.putCapturingType(mlUnit, it)
        }
      }
      return commonStorage
    }

    private fun <T : Any> putInstance(storage: MLInstanceStorage, levelUnits: MLUnitsMap, mlUnit: MLUnit<T>) {
      storage[mlUnit] = levelUnits[mlUnit]
    }

    private fun <T : Any> MutableMLUnits.putCapturingType(
      mlUnit: MLUnit<T>,
      levelUnits: MLUnitsMap,
    ) {
      this[mlUnit] = levelUnits[mlUnit]
    }
  }
}
