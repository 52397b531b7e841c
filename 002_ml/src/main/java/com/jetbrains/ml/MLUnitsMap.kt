/*
 * Maps units to instances; every lookup, including instances, resolves through getInstance.
 */
package com.jetbrains.ml

interface MLUnitsMap {
  val units: Set<MLUnit<*>>

  fun <T : Any> getInstance(unit: MLUnit<T>): T

  /**
   * The instance doubles as discriminator, so equality follows instance equality.
   */
  fun <T : Any> getMLUnitInstance(unit: MLUnit<T>): MLUnitInstance<T> = MLUnitInstance(unit, get(unit))

  val instances: Set<MLUnitInstance<*>>
    get() = units.map { getMLUnitInstance(it) }.toSet()

  operator fun <T : Any> get(unit: MLUnit<T>) : T = getInstance(unit)

  fun contains(unit: MLUnit<*>) : Boolean = units.contains(unit)
}
