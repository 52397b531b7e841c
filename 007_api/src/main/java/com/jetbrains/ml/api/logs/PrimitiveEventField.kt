package com.jetbrains.ml.api.logs

/**
 * A field of a plain value, recorded under the rule [ruleId] when one is given.
 */
abstract class PrimitiveEventField<T> : EventField<T>() {
  /**
   * Null records the field without a rule.
   */
  abstract val ruleId: String?
}
