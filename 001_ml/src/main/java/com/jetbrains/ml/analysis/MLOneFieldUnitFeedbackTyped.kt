package com.jetbrains.ml.analysis

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.model.MLModel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * A specification of the [MLUnitFeedbackTyped] that introduces one event field [field] for feedback
 * and a shortcut method to send [sessionId] feedback with given [instance] and value of this field.
 */
open class MLOneFieldUnitFeedbackTyped<I : Any, F, M : MLModel<out P>, P>(
  private val unit: MLUnit<I>,
  private val field: EventField<F>,
  waitForFeedback: Duration = 1.minutes,
  feedbackQueueMaxSize: Long = 100L
) : MLUnitFeedbackTyped<I, M, P>(unit, waitForFeedback, feedbackQueueMaxSize) {
  /**
   * Only [field] is declared, matching the single pair that [feedback] sends for each instance.
   */
  override val feedbackDeclaration: List<EventField<*>> = listOf(field)

  fun feedback(sessionId: Long, instance: I, feedback: F) {
    val pairs = arrayOf(field with feedback)
    // The spread turns the one-element array into the vararg of pairs passed after [instance].
    feedbackEventPairs(sessionId, instance, *pairs)
  }
}
