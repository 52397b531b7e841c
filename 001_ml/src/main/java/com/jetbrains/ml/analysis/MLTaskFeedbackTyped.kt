/*
 * Collects feedback submitted for an ML session as a list of event pairs and returns it as that
 * session's analysis. Callers push values through feedbackEventPairs, keyed by session id. When
 * the analyser created by startMLSessionAnalysis runs, it asks the receiver for that same
 * session's feedback. It then returns either the feedback pairs or the failure pairs.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.tree.MLTree
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

abstract class MLTaskFeedbackTyped<M, P>(
  waitForFeedback: Duration = 1.minutes,
  throwOnTimeout: Boolean = true
) : FeedbackReceiver<List<EventPair<*>>>(waitForFeedback, throwOnTimeout), MLTaskAnalyserTyped<M, P> where M : MLModel<out P> {

  abstract val feedbackDeclaration: List<EventField<*>>

  fun feedbackEventPairs(sessionId: Long, vararg feedback: EventPair<*>) {
    submitFeedback(sessionId, listOf(*feedback))
  }

  /**
   * Logged fields are the feedback fields plus the failure fields, because analyseSession may
   * return failure pairs instead of feedback.
   */
  final override val declaration: List<EventField<*>>
    get() = feedbackDeclaration + feedbackFailureDeclaration

  final override val expectedDeclaration: List<EventField<*>>
    get() = feedbackDeclaration

  final override fun startMLSessionAnalysis(sessionInfo: MLSessionInfo<M, P>): MLSessionAnalyserTyped<M, P> {
    val startedSessionId = sessionInfo.sessionId
    return object : MLSessionAnalyserTyped<M, P> {

      override suspend fun analyseSession(tree: MLTree.ATopNode<M, P>?): List<EventPair<*>>? {
        return when (val feedbackOrFailure = getFeedback(startedSessionId)) {
          is FeedbackReceiver.FeedbackOrFailure.Failure -> feedbackOrFailure.failure
          is FeedbackReceiver.FeedbackOrFailure.Feedback -> feedbackOrFailure.feedback
        }
      }

      override fun toString(): String = "MLTaskFeedback(fields=${feedbackDeclaration.map { it.name }})"
    }
  }
}
