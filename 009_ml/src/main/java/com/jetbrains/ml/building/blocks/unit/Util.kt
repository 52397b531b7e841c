/*
 * Builds MLUnitsMap values from unit instances or by joining maps, always backed by
 * MLInstanceStorage, so any unit repeated across the inputs fails on put.
 */
package com.jetbrains.ml.building.blocks.unit

import com.jetbrains.ml.features.api.MLUnitInstance
import com.jetbrains.ml.features.api.MLUnitsMap

fun unitsMapJoined(vararg maps: MLUnitsMap) = MLInstanceStorage.joined(maps.toList())

fun unitsMapJoined(maps: List<MLUnitsMap>) = MLInstanceStorage.joined(maps)

fun unitsMapOf(instance: Iterable<MLUnitInstance<*>>): MLUnitsMap {
  val storage = MLInstanceStorage()
  instance.forEach {
    storage.putToStorage(it)
  }
  return storage
}

fun unitsMapOf(vararg units: MLUnitInstance<*>) = unitsMapOf(units.toList())

operator fun MLUnitsMap.plus(other: MLUnitsMap) = unitsMapJoined(this, other)

/**
 * Builds a fresh storage from the receiver's instances plus the new one.
 */
operator fun MLUnitsMap.plus(other: MLUnitInstance<*>) = (instances + other).let(::unitsMapOf)


private fun <T> MutableMLUnits.putToStorage(instance: MLUnitInstance<T>) {
  set(instance.unit, instance.instance)
}
