/*
 * Runs the per-session analysers of one ML session concurrently and merges their event pairs. All
 * analyses are started through the session's task executor first, then awaited in collection order
 * under one shared timeout. Each result is validated against its paired delayed analyser and
 * appended. A timeout becomes an error naming the analyser being awaited and the unfinished ones.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.analysis.EventFieldsDeclarator
import com.jetbrains.ml.analysis.MLDelayedSessionAnalyserTyped
import com.jetbrains.ml.analysis.MLOneSessionAnalyserTyped
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.monitoring.MLSessionListenerTyped
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.tree.MLNode

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Duration

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class SessionParallelAnalyser<M: MLModel<out P>, P>(
    private val session: MLSession<M, P>,
    analysers: Collection<Pair<MLDelayedSessionAnalyserTyped<in M, in P>, MLOneSessionAnalyserTyped<in M, in P>>>,
) : MLOneSessionAnalyserTyped<M, P> {

    /**
     * Views the in-projected pairs as exact M, P so they can be called with this session's tree.
     */
    private val analysers: Collection<Pair<MLDelayedSessionAnalyserTyped<M, P>, MLOneSessionAnalyserTyped<M, P>>> =
        analysers.uncheckedCast()

    /**
     * Joins only the non-null listeners of the one-session analysers.
     */
    override val sessionListener =
        MLSessionListenerTyped.asJoinedListener(this.analysers.mapNotNull { it.second.sessionListener })

    override suspend fun analyseSession(tree: MLNode.ATopNode<M, P>?): List<EventPair<*>> {
        // Always throws; analysis runs only through analyseSessionWithTimeout.
        throw RuntimeException("Use analyseSessionWithTimeout")
    }

    internal suspend fun analyseSessionWithTimeout(tree: MLNode.ATopNode<M, P>?, timeout: Duration, taskId: String): List<EventPair<*>> {
        val futureAnalysis = analysers.map {
            it to session.taskExecutor.background {
                it.second.analyseSession(tree)
            }
        }
        // Set before each await, so on timeout it holds the delayed analyser whose result was
        // pending.
        val lastAnalyser = AtomicReference<MLDelayedSessionAnalyserTyped<M, P>?>()
        val fullAnalysis = ConcurrentLinkedQueue<EventPair<*>>()
        try {
            // One timeout bounds all awaits together; since the tasks were already started in
            // parallel, it roughly bounds the slowest one.
            withTimeout(timeout) {
                futureAnalysis.forEach {
                    lastAnalyser.set(it.first.first)
                    val computedAnalysis = it.second.await()
                    EventFieldsDeclarator.validateEventFields(it.first.first, computedAnalysis)
                    fullAnalysis += computedAnalysis
                }
            }
        }
        catch (e: TimeoutCancellationException) {
            throw RuntimeException(
            "ML session analysis of ML task $taskId is taking too long. " +
                    "The last executed analyser: ${lastAnalyser.get()}\n\n" +
                    "These analysers are still working:" +
                    futureAnalysis
                        .filter { !it.second.isCompleted }
                        .joinToString("\n\t- ", "\n\t- ") {
                            it.first.toString()
                        } +
                    "\n"
            )
        }
        // Result order follows the analyser collection, because appends happen one after another.
        return fullAnalysis.toList()
    }

}
