/*
 * Feedback analysis whose feedback is one typed event field: that field is the only declared
 * feedback entry, and feedback() pairs a value for it with a session id. The wait before feedback
 * is given up defaults to one minute.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.model.MLModel
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

open class MLTaskAnalysisFieldTyped<F, M : MLModel<P>, P>(
  private val field: EventField<F>,
  waitForFeedback: Duration = 1.toDuration(DurationUnit.MINUTES)
) : MLTaskFeedbackTyped<M, P>(waitForFeedback) {
  override val feedbackDeclaration: List<EventField<*>> = listOf(field)

  fun feedback(sessionId: Long, feedback: F) = feedbackEventPairs(sessionId, field with feedback)
}
