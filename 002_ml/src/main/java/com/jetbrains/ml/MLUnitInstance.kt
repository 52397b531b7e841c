package com.jetbrains.ml

/**
 *
 * MLUnit's object
 * @param unit class of described object
 * @param instance described object
 * @param discriminator unique identification of the described object within a single session
 *                      we don't verify uniqueness, thus multiple provides of the same unit may produce the same discriminator value in case of an equivalence across [instance]s
 */
class MLUnitInstance<T : Any>(
  val unit: MLUnit<T>,
  val instance: T,
  val discriminator: Any
) {
  /**
   * Without a separate discriminator the instance itself decides equality, so equal instances of
   * one unit give equal keys.
   */
  constructor(mlUnit: MLUnit<T>, instance: T) : this(mlUnit, instance, instance)

  companion object {
    // The error lists every repeat after the first, so a unit given three times appears twice.
    fun List<MLUnit<*>>.requireNoDuplicates(error: () -> String): Set<MLUnit<*>> = let {
      val noDuplicates = it.toSet()
      // every repeated occurrence after the first one
      val duplicates = it.filterIndexed { index, unit -> it.indexOf(unit) != index }

      if (duplicates.isNotEmpty()) {
        throw IllegalArgumentException("${error()}; ${duplicates.joinToString()}")
      }

      noDuplicates
    }
  }

  /**
   * Equality ignores instance: wrappers with the same unit and discriminator are equal even around
   * different objects.
   */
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

  /**
   * Identity check: the discriminator is printed only when it is not the instance object itself.
   */
  override fun toString(): String = "$unit($instance${if (discriminator !== instance) ", discriminator=$discriminator" else ""})"
}
