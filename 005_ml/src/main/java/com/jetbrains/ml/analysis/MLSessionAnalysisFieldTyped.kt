package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.EventField
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import kotlin.time.Duration

open class MLSessionAnalysisFieldTyped<F, M : MLModel<P>, P>(
  private val field: EventField<F>,
  waitForFeedback: Duration? = null,
  throwOnTimeout: Boolean = true,
) : MLSessionAnalysisFieldsTyped<M, P>(waitForFeedback, throwOnTimeout) {
  override val feedbackDeclaration: List<EventField<*>> = listOf(field)

  /**
   * Provides [feedback] to the ML-Session, so that analyser can write an event pair from here to the ML-Log.
   */
  fun feedback(mlSession: MLSession<out M, out P>, feedback: F) {
    // Pairs the single field with its value and passes it through the same feedback path used for
    // several fields.
    feedbackEventPairs(mlSession, field with feedback)
  }
}
