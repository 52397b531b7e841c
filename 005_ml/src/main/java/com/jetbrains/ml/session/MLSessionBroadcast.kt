/*
 * Fans out an ML session's lifecycle events to joined listeners and analysers. On start, it asks
 * the task analyser for a session analyser and joins that analyser's listener with the task-level
 * listener. It then forwards the root-built and finished events to that joined listener. When the
 * session finishes, it schedules two low-priority background jobs: one reports delayed plus
 * runtime session analysis, the other merges delayed tree analysis with each node's runtime
 * analysis and rebuilds the tree with the result. broadcastSessionStarted must run first, since
 * later listener calls go through the state it stores.
 */
package com.jetbrains.ml.session

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.SystemLogger
import com.jetbrains.ml.logs.EventPair
import com.jetbrains.ml.logs.createParallelAnalyser
import com.jetbrains.ml.logs.SessionParallelAnalyser
import com.jetbrains.ml.logs.TaskParallelAnalyser
import com.jetbrains.ml.logs.TreeParallelAnalyser
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.monitoring.MLSessionListenerTyped
import com.jetbrains.ml.monitoring.MLTaskListenerTyped
import com.jetbrains.ml.platform.MLTaskExecutor.TaskPriority
import com.jetbrains.ml.platform.MLTaskPlatform
import com.jetbrains.ml.tree.MLNode
import com.jetbrains.ml.tree.MLNode.ATopNode
import com.jetbrains.ml.tree.MLNode.Leaf
import com.jetbrains.ml.tree.MLNode.Middle
import com.jetbrains.ml.tree.MLNode.Root
import com.jetbrains.ml.tree.MLNode.SolitaryNode
import com.jetbrains.ml.tree.MLNode.VisitorRecursive

internal class MLSessionBroadcast<M : MLModel<out P>, P>(
  private val session: MLSession<M, P>
) {
  private val taskAnalyser: TaskParallelAnalyser<M, P> =
    createParallelAnalyser(session.mlTask.delayedSessionAnalysers, session.mlTask.platform.systemLoggerBuilder)
  private val delayedTreeAnalyser: TreeParallelAnalyser<M, P> = createParallelAnalyser(session.mlTask.delayedTreeAnalysers)
  private val taskListener: MLTaskListenerTyped<M, P> = MLTaskPlatform.getJoinedTaskListener(session.mlTask.platform, session.mlTask.id)
  private val systemLogger: SystemLogger = session.mlTask.platform.systemLoggerBuilder.build(MLSessionBroadcast::class.java)

  /**
   * Null until broadcastSessionStarted; every listener call uses a safe call, so events sent
   * before start reach no listener.
   */
  private var sessionListener: MLSessionListenerTyped<in M, in P>? = null
  private var sessionAnalyser: SessionParallelAnalyser<M, P>? = null

  fun broadcastSessionStarted() {
    val newTaskAnalyser = taskAnalyser.startMLSessionAnalysis(session)
    // listOfNotNull drops the analyser listener when startMLSessionAnalysis returned null, and
    // drops the task listener's result when onSessionStarted returned null.
    val newSessionListener = MLSessionListenerTyped.asJoinedListener(listOfNotNull(
      newTaskAnalyser?.sessionListener,
      taskListener.onSessionStarted(session)
    ))

    // Cache them for the [broadcastSessionFinished]
    sessionAnalyser = newTaskAnalyser
    sessionListener = newSessionListener
  }

  fun broadcastOnRootBuilt(root: ATopNode<M, P>) {
    sessionListener?.onRootBuilt(root)
  }

  fun broadcastSessionFinished(mlTree: ATopNode<M, P>?) {
    sessionListener?.onSessionFinished(mlTree)

    // STAGE-1: Analyse session body.
    // Note: this analysis is concurrent to STAGE-2, but must be performed in any case before [MLTaskListener.onSessionAnalysisFinished]
    val sessionAnalysisFields = session.runtimeSessionAnalysis.finalizeRuntimeAnalysis()
    // Runtime session fields are finalized on the caller's thread before this job is queued, so
    // the job only reads an already finished list.
    session.taskExecutor.submitToBackground(TaskPriority.LOW) {
      try {
        // With no session analyser the delayed part is an empty list, so only the runtime fields
        // are reported.
        val sessionAnalysis = sessionAnalyser?.analyseSessionWithTimeout(mlTree, session.mlTask.maxDelayedAnalysisDuration, session.mlTask.id) ?: emptyList()
        sessionListener?.onSessionAnalysisFinished(null, (sessionAnalysis + sessionAnalysisFields))
      } catch (exception: Throwable) {
        systemLogger.error(exception)
        // On failure listeners get the exception and null fields, never a partial result.
        sessionListener?.onSessionAnalysisFinished(exception, null)
      }
    }

    // STAGE-2: Analyse the MLTree.
    if (mlTree != null) {
      session.taskExecutor.submitToBackground(TaskPriority.LOW) {
        try {
          val delayedTreeAnalysisFields = delayedTreeAnalyser.analyseMLTreeWithTimeout(session, mlTree)

          // Aggregate delayed and immediate analysis results
          val completeTreeAnalysis = mutableMapOf<MLNode<M, P>, MutableMap<MLUnit<*>, MutableList<EventPair<*>>>>()
          // Groups delayed events by node, then by unit, appending when a unit repeats.
          delayedTreeAnalysisFields.forEach { (node, analysis) ->
            analysis.forEach { (unit, events) ->
              completeTreeAnalysis.getOrPut(node) { mutableMapOf() }.getOrPut(unit) { mutableListOf() }.addAll(events)
            }
          }

          // STAGE-3: Finalize the MLTree and broadcast it
          mlTree.accept(object : VisitorRecursive() {
            override fun acceptNode(depth: Int, node: MLNode<*, *>): Boolean {
              @Suppress("UNCHECKED_CAST")
              val nodeAnalysis = completeTreeAnalysis.getOrPut(node as MLNode<M, P>) { mutableMapOf() }
              val analysis = node.runtimeAnalysis
              analysis.entries.forEach { (key, value) ->
                nodeAnalysis.getOrPut(key) { mutableListOf() }.addAll(value)
              }
              return true
            }
          })

          // Listeners receive a rebuilt tree carrying the merged analysis, not mlTree itself.
          sessionListener?.onTreeAnalysisFinished(null, buildTreeWithDelayedAnalysis(mlTree, completeTreeAnalysis) as ATopNode<M, P>)
        } catch (exception: Throwable) {
          systemLogger.error(exception)
          sessionListener?.onTreeAnalysisFinished(exception, null)
        }
      }
    } else {
      // With no tree there is nothing to analyse, but listeners are still told the tree analysis
      // finished, with both arguments null.
      sessionListener?.onTreeAnalysisFinished(null, null)
    }
  }

  /**
   * Rebuilds the tree, attaching to each node its entry from [delayedAnalysis] (or an empty analysis if it has none).
   */
  private fun buildTreeWithDelayedAnalysis(node: MLNode<M, P>, delayedAnalysis: Map<MLNode<M, P>, Map<MLUnit<*>, List<EventPair<*>>>>): MLNode<M, P> {
    val nodeAnalysis = delayedAnalysis[node] ?: emptyMap()

    // Leaf and SolitaryNode take only their own analysis; Middle and Root also rebuild each child
    // recursively, keeping child order.
    return when (node) {
      is Leaf -> {
        node.withDelayedAnalysis(nodeAnalysis)
      }
      is SolitaryNode -> {
        node.withDelayedAnalysis(nodeAnalysis)
      }
      is Middle -> {
        node.withDelayedAnalysis(nodeAnalysis, node.children.map { buildTreeWithDelayedAnalysis(it, delayedAnalysis) })
      }
      is Root -> {
        node.withDelayedAnalysis(nodeAnalysis, node.children.map { buildTreeWithDelayedAnalysis(it, delayedAnalysis) })
      }
    }
  }
}
