/*
 * Collects feedback given to ML sessions after they finish and passes it to the analysis that
 * waits for it. submitFeedback checks that the receiver is attached to the session's task. It then
 * emits a session-id and feedback pair on a replaying shared flow from a low-priority background
 * task. getFeedback suspends until a pair with the session's id appears, limited by
 * waitForFeedback when that is set. On timeout it either throws or returns a Failure that marks
 * each expected field as timed out.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.BooleanEventField
import com.jetbrains.ml.logs.EventField
import com.jetbrains.ml.logs.EventPair
import com.jetbrains.ml.platform.MLTaskExecutor
import com.jetbrains.ml.session.MLSession
import kotlin.time.Duration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.time.withTimeout
import kotlinx.coroutines.time.withTimeoutOrNull

/**
 * Receives feedback that is submitted for an ML session after the session itself.
 */
abstract class FeedbackReceiver<F> internal constructor(internal val waitForFeedback: Duration?, private val throwOnTimeout: Boolean) {
    // Replays recent feedback, so a session that starts waiting late still finds it
    private val feedbackFlow = MutableSharedFlow<Pair<Long, FeedbackOrFailure<F>>>(
        replay = 100, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    // Id of the ML task this receiver is attached to
    internal var parentTaskId: String? = null

    /**
     * Declaration of the fields that the expected feedback consists of.
     */
    abstract val expectedDeclaration: List<EventField<*>>

    /**
     * Builds one boolean field per expected field, with a prefix added to the name: a field named
     * rating gives _feedback_timeout_rating. The list is rebuilt on every access.
     */
    internal val feedbackFailureDeclaration: List<BooleanEventField>
        get() = expectedDeclaration.map {
            BooleanEventField("_feedback_timeout_" + it.name) {
                "Feedback field '${it.name} (description: ${it.lazyDescription()})', was not completed in time of $waitForFeedback"
            }
        }

    /**
     * Gives feedback to the provided ml session. The feedback is passed on in the background.
     */
    protected fun submitFeedback(session: MLSession<*, *>, feedback: F) {
        // Feedback cannot be submitted until parentTaskId has been set.
        if (parentTaskId == null) {
            throw IllegalArgumentException(
                """
         This feedback receiver $this isn't attached to any ML task.

         !!! Solution: when building the ML task with MLTaskBuilder,
         register it with 'analysis', or 'analysisTyped' 

      """.trimIndent()
            )
        }
        // Each receiver serves one task, so sessions from any other task are rejected.
        if (parentTaskId != session.mlTask.id) {
            throw IllegalArgumentException(
                """
        This feedback receiver $this is meant to compute analysis for $parentTaskId,
        but task with id ${session.mlTask.id} is trying to access it.
      """.trimIndent()
            )
        }

        // Emitting in the background keeps submitFeedback from suspending. The replay buffer keeps
        // 100 entries and drops the oldest, so feedback is lost if more than 100 newer entries
        // arrive before it is awaited.
        session.taskExecutor.submitToBackground(MLTaskExecutor.TaskPriority.LOW) {
            feedbackFlow.emit(session.id to FeedbackOrFailure.Feedback(feedback))
        }
    }

    sealed interface FeedbackOrFailure<F> {
        class Feedback<F>(val feedback: F) : FeedbackOrFailure<F>
        class Failure<F>(val failure: List<EventPair<*>>) : FeedbackOrFailure<F>
    }

    internal suspend fun getFeedback(session: MLSession<*, *>): FeedbackOrFailure<F> {
        // The timeout is turned into a RuntimeException that names the limit and the receiver.
        if (throwOnTimeout) {
            try {
                return if (waitForFeedback != null) {
                    withTimeout(waitForFeedback.toJavaDuration()) {
                        findPassingFeedback(session)
                    }
                } else {
                    // With no limit set, this wait can suspend indefinitely.
                    findPassingFeedback(session)
                }
            } catch (e: TimeoutCancellationException) {
                throw RuntimeException("Delayed analysis is taking too long (more than $waitForFeedback): $this")
            }
        } else {
            return if (waitForFeedback != null) {
                // withTimeoutOrNull yields null on timeout, and that null becomes a Failure with
                // every timeout flag set to true.
                withTimeoutOrNull(waitForFeedback.toJavaDuration()) {
                    findPassingFeedback(session)
                } ?: FeedbackOrFailure.Failure(feedbackFailureDeclaration.map { it.with(true) })
            } else {
                findPassingFeedback(session)
            }

        }
    }

    private suspend fun findPassingFeedback(session: MLSession<*, *>) : FeedbackOrFailure<F> {
        // first returns the earliest matching entry, replayed or new, so a second submission for
        // the same session is ignored while the first is still in the buffer.
        return feedbackFlow.first { it.first == session.id }.second
    }
}
