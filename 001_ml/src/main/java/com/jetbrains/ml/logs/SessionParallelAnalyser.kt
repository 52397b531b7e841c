/*
 * Runs several session analysers in parallel on the task executor's background and gathers their
 * event pairs under one overall timeout. The joined listener forwards session events to each
 * analyser that supplies a listener. Results must be taken through analyseSessionWithTimeout. On
 * timeout, it throws an exception that names the analyser last awaited and those still unfinished.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.analysis.MLSessionAnalyserTyped
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.monitoring.MLSessionListenerTyped
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.tree.MLTree
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class SessionParallelAnalyser<M : MLModel<out P>, P>(
  private val sessionInfo: MLSessionInfo<M, P>,
  private val analysers: Collection<MLSessionAnalyserTyped<M, P>>
) : MLSessionAnalyserTyped<M, P> {
  override val sessionListener: MLSessionListenerTyped<M, P> =
    MLSessionListenerTyped.asJoinedListener(analysers.mapNotNull { it.sessionListener })

  override suspend fun analyseSession(tree: MLTree.ATopNode<M, P>?): List<EventPair<*>> {
    // Direct calls always fail, because this analyser needs a timeout and a task id to report
    // which analysers stall.
    error("Use analyseSessionWithTimeout")
  }

  internal suspend fun analyseSessionWithTimeout(
    tree: MLTree.ATopNode<M, P>?,
    timeout: Duration,
    taskId: String
  ): List<EventPair<*>> {
    // Every analysis is launched before any is awaited, so they run at once and the timeout bounds
    // the whole wait, not each one.
    val futureAnalysis = analysers.map { it to sessionInfo.mlTask.taskExecutor.background { it.analyseSession(tree) } }
    val lastAnalyser = AtomicReference<MLSessionAnalyserTyped<M, P>?>(null)
    val fullAnalysis = ConcurrentLinkedQueue<EventPair<*>>()
    try {
      withTimeout(timeout) {
        for ((analyser, future) in futureAnalysis) {
          // Recorded before awaiting, so a timeout reports the analyser whose result was being
          // waited on.
          lastAnalyser.set(analyser)
          fullAnalysis.addAll(future.await())
        }
      }
    } catch (e: TimeoutCancellationException) {
      throw Exception(
        "ML session analysis of ML task $taskId is taking too long. " +
        "The last executed analyser: ${lastAnalyser.get()}" + "\n" +
        "\n" + "These analysers are still working:" + futureAnalysis.filterNot { it.second.isCompleted }
          .joinToString(separator = "\n\t- ", prefix = "\n\t- ") { it.first.toString() } + "\n"
      )
    }

    // Results are appended in the order of the analysers collection, since futures are awaited one
    // by one.
    return fullAnalysis.toList()
  }
}
