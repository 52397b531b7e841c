package com.jetbrains.ml.api.logs

/**
 * This [EventField] should be used for sensitive information and
 * with appropriate caution regarding the gathered data.
 */
class SensitiveEventField(override val name: String, override val lazyDescription: () -> String) : EventField<String>() {
  /**
   * Equality and hash depend on name alone; two fields with the same name are equal even with
   * different descriptions.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SensitiveEventField) return false
    if (name != other.name) return false
    return true
  }

  override fun hashCode(): Int {
    return name.hashCode()
  }
}
