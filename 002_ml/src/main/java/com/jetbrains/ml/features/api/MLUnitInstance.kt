/*
 * Pairs an MLUnit with the object it describes, for use as a map or cache key; equality and
 * hashing use only the unit and the discriminator, never the instance.
 */
package com.jetbrains.ml.features.api

/** @see MLUnit */
class MLUnitInstance<T : Any>(val unit: MLUnit<T>, val instance: T, val discriminator: Any) {
  /**
   * Defaults the discriminator to the instance itself, so equality then follows the instance's own
   * equals.
   */
  constructor(mlUnit: MLUnit<T>, instance: T) : this(mlUnit, instance, instance)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MLUnitInstance<*>) return false
    if (unit != other.unit) return false
    if (discriminator != other.discriminator) return false
    return true
  }

  override fun hashCode(): Int {
    var result = unit.hashCode()
    result = 31 * result + discriminator.hashCode()
    return result
  }

  override fun toString(): String {
    return buildString {
      append(unit)
      append("(")
      append(instance)
      // Reference check: the discriminator is printed only when it was given separately.
      if (discriminator !== instance) append(", discriminator=").append(discriminator)
      append(")")
    }
  }

  companion object {
    fun List<MLUnit<*>>.requireNoDuplicates(error: () -> String): Set<MLUnit<*>> {
      val uniques = this.toSet()
      val duplicates = groupBy { it }.filterValues { it.size > 1 }.keys
      require(duplicates.isEmpty()) { "${error()}; ${duplicates.joinToString()}" }
      return uniques
    }
  }
}
