package com.jetbrains.ml.features.api

import com.jetbrains.ml.features.api.logs.requireFusFieldStyle

/**
 * MLUnit represents data entity for which features will be extracted.
 * Examples include "commit", "file", etc.
 *
 * Use this class as a key to retrieve the actual [T] instance (see [MLUnitsMap]).
 */
open class MLUnit<T : Any>(val name: String) {
  /**
   * The name must pass the FUS field style check, so construction fails for names that don't.
   */
  init {
    requireFusFieldStyle(name) { "ML unit's name '$name'" }
  }

  override fun toString(): String {
    return name
  }

  /** @see MLUnitInstance */
  fun with(instance: T): MLUnitInstance<T> {
    return MLUnitInstance(this, instance)
  }

  /** Pairing of MLUnit and its actual data. */
  fun with(instance: T, discriminator: Any): MLUnitInstance<T> {
    return MLUnitInstance(this, instance, discriminator)
  }

  /**
   * Equality compares only the name, so units with the same name but different T are equal and
   * collide as keys.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MLUnit<*>) return false
    if (name != other.name) return false
    return true
  }

  override fun hashCode(): Int {
    return name.hashCode()
  }
}
