/*
 * Gives custom-rule event fields identity by name alone, so equality and hashing ignore subclass
 * and description.
 */
package com.jetbrains.ml.api.logs

/**
 * An [EventField] with a non-typical classification rule.
 */
abstract class CustomRuleEventField<T: Any>(override val name: String, override val lazyDescription: () -> String) : EventField<T>() {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Any subclass passes, so different subclasses sharing a name compare equal.
    if (other !is CustomRuleEventField<*>) return false
    if (name != other.name) return false
    return true
  }

  override fun hashCode(): Int {
    return name.hashCode()
  }
}
