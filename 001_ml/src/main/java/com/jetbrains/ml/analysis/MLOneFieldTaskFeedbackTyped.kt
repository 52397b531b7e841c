package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.model.MLModel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * A specification of the [MLTaskFeedbackTyped] that introduces one event field [field] for feedback
 * and a shortcut method to send [sessionId] feedback with value of this field.
 */
open class MLOneFieldTaskFeedbackTyped<F, M : MLModel<out P>, P>(
  private val field: EventField<F>,
  waitForFeedback: Duration = 1.minutes,
  feedbackQueueMaxSize: Long = 100L
) : MLTaskFeedbackTyped<M, P>(waitForFeedback, feedbackQueueMaxSize) {
  /**
   * The declared list holds only [field], matching the single pair that [feedback] builds on each
   * call.
   */
  override val feedbackDeclaration: List<EventField<*>> = listOf(field)

  fun feedback(sessionId: Long, feedback: F) {
    val pairs = arrayOf(field with feedback)
    // The spread turns the one-element array into the vararg of event pairs.
    feedbackEventPairs(sessionId, *pairs)
  }
}
