/*
 * Turns feedback submitted from outside into a session's analysis result. Callers push event pairs
 * through feedbackEventPairs, or cancel with an empty list. The per-session analyser returned by
 * startMLSessionAnalysis waits on getFeedback and yields either those pairs or the failure pairs.
 * The declared fields combine the expected feedback fields with the failure fields.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.EventField
import com.jetbrains.ml.logs.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.tree.MLNode
import kotlin.time.Duration

abstract class MLSessionAnalysisFieldsTyped<M : MLModel<P>, P>(
  waitForFeedback: Duration? = null,
  throwOnTimeout: Boolean = true,
) : FeedbackReceiver<List<EventPair<*>>>(
  waitForFeedback = waitForFeedback,
  throwOnTimeout = throwOnTimeout,
), MLDelayedSessionAnalyserTyped<M, P> {
  /**
   * Fields that are expected to be supplied through feedback.
   */
  abstract val feedbackDeclaration: List<EventField<*>>

  final override val declaration: List<EventField<*>>
    get() = feedbackDeclaration + feedbackFailureDeclaration

  final override val expectedDeclaration: List<EventField<*>>
    get() = feedbackDeclaration

  fun cancelFeedback(mlSession: MLSession<out M, out P>) {
    // Cancelling submits an empty list of pairs through the same path as real feedback.
    submitFeedback(mlSession, emptyList())
  }

  fun feedbackEventPairs(mlSession: MLSession<out M, out P>, vararg feedback: EventPair<*>) {
    submitFeedback(mlSession, feedback.toList())
  }

  final override fun startMLSessionAnalysis(session: MLSession<M, P>): MLOneSessionAnalyserTyped<M, P> {
    return object : MLOneSessionAnalyserTyped<M, P> {
      override suspend fun analyseSession(tree: MLNode.ATopNode<M, P>?): List<EventPair<*>> {
        // Both branches return plain event pairs, so the caller cannot tell feedback from failure
        // by type.
        return when (val feedbackOrFailure = getFeedback(session)) {
          is FeedbackOrFailure.Failure -> feedbackOrFailure.failure
          is FeedbackOrFailure.Feedback -> feedbackOrFailure.feedback
        }
      }

      override fun toString(): String = "MLSessionAnalysisFields(fields=${feedbackDeclaration.map { it.name }})"
    }
  }
}
