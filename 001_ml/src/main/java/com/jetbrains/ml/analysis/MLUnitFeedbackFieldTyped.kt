/*
 * Single-field feedback for one ML unit: the field given to the constructor is the whole feedback
 * declaration, and feedback wraps a value into one pair for that field.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.model.MLModel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

open class MLUnitFeedbackFieldTyped<I : Any, F, M, P> constructor(
  unit: MLUnit<I>,
  private val field: EventField<F>,
  waitForFeedback: Duration = 5.seconds,
  throwOnTimeout: Boolean = true,
) : MLUnitFeedbackTyped<I, M, P>(
  unit = unit,
  waitForFeedback = waitForFeedback,
  throwOnTimeout = throwOnTimeout
) where M : MLModel<out P> {

  override val feedbackDeclaration: List<EventField<*>> = listOf(field)

  /**
   * Submits exactly one pair, field with feedback, tied to the given unit instance.
   */
  fun feedback(sessionId: Long, instance: I, feedback: F) {
    feedbackEventPairs(sessionId, instance, field with feedback)
  }
}
