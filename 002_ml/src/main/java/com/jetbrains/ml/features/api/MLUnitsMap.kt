package com.jetbrains.ml.features.api

/**
 * A set of [MLUnit]s with a mapping to their actual data.
 *
 * This class provides access to both the keys ([MLUnit]) and their corresponding values
 * ([T] where `T` is the actual data of the [MLUnit]).
 */
interface MLUnitsMap {
  val units: Set<MLUnit<*>>

  fun <T : Any> getInstance(unit: MLUnit<T>): T

  /**
   * The instance is used as its own discriminator, so keys match those built by
   * MLUnit.with(instance).
   */
  fun <T : Any> getMLUnitInstance(unit: MLUnit<T>): MLUnitInstance<T> {
    return MLUnitInstance(unit, get(unit))
  }

  /** @see [MLUnitInstance] */
  fun getInstances(): Set<MLUnitInstance<*>> {
    return units
      .map { getMLUnitInstance(it) }
      .toSet()
  }

  fun <T : Any> get(unit: MLUnit<T>): T {
    return getInstance(unit)
  }

  /**
   * Membership is decided by name, because MLUnit equality compares names only.
   */
  operator fun contains(unit: MLUnit<*>): Boolean {
    return unit in units
  }
}
