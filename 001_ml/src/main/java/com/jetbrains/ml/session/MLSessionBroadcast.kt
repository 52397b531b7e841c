/*
 * Fans session lifecycle events out to one joined listener built from the task-level listener and
 * a per-session analyser. broadcastSessionStarted must run first, since it creates the session
 * analyser and listener that the other two calls use; before it, listener callbacks are skipped.
 * On finish, session analysis and tree analysis each run as a low-priority background job on the
 * task executor. Each job reports its result or its error back to the same listener, and tree
 * results are attached by rebuilding the tree with per-node analysis maps.
 */
package com.jetbrains.ml.session

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.analysis.MLTaskAnalyserTyped
import com.jetbrains.ml.analysis.MLTreeAnalyserTyped
import com.jetbrains.ml.logs.SessionParallelAnalyser
import com.jetbrains.ml.logs.TaskParallelAnalyser
import com.jetbrains.ml.logs.TreeParallelAnalyser
import com.jetbrains.ml.logs.createParallelAnalyser
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.monitoring.MLSessionListenerTyped
import com.jetbrains.ml.monitoring.MLTaskListenerTyped
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor
import com.jetbrains.ml.tree.MLTree

/**
 * Broadcasting of MLSession events (created, finished, and more).
 */
class MLSessionBroadcast<M : MLModel<out P>, P>(
  private val sessionInfo: MLSessionInfo<M, P>,
  taskId: String,
  taskAnalysers: Collection<MLTaskAnalyserTyped<in M, in P>>,
  treeAnalysers: Collection<MLTreeAnalyserTyped<in M, in P>>
) {
  private val taskAnalyser: TaskParallelAnalyser<M, P> = createParallelAnalyser(taskAnalysers, sessionInfo.platform.systemLoggerBuilder)
  private val treeAnalyser: TreeParallelAnalyser<M, P> = createParallelAnalyser(treeAnalysers)
  /**
   * The joined listener for this task; its onSessionStarted may return null, which is why the
   * session listener list drops nulls.
   */
  private val taskListener: MLTaskListenerTyped<M, P> = MLApiPlatform.getJoinedTaskListener(sessionInfo.platform, taskId)
  private val systemLogger = sessionInfo.platform.systemLoggerBuilder.build(MLSessionBroadcast::class.java)

  /**
   * Both stay null until broadcastSessionStarted runs, and later calls reach them only through
   * safe calls.
   */
  private var sessionListener: MLSessionListenerTyped<in M, in P>? = null
  private var sessionAnalyser: SessionParallelAnalyser<M, P>? = null

  fun broadcastSessionStarted(sessionInfo: MLSessionInfo<M, P>) {
    val sessionAnalyser = taskAnalyser.startMLSessionAnalysis(sessionInfo)
    // If neither an analyser listener nor a task session listener exists, the joined listener
    // wraps an empty list.
    val sessionListener = MLSessionListenerTyped.asJoinedListener(listOfNotNull(
      sessionAnalyser?.sessionListener,
      taskListener.onSessionStarted(sessionInfo)
    ))
    this.sessionAnalyser = sessionAnalyser
    this.sessionListener = sessionListener
  }

  fun broadcastOnRootBuilt(root: MLTree.ATopNode<M, P>) {
    sessionListener?.onRootBuilt(root)
  }

  fun broadcastSessionFinished(mlTree: MLTree.ATopNode<M, P>?) {
    // Called synchronously before either background job is queued, so finish is reported before
    // any analysis result.
    sessionListener?.onSessionFinished(mlTree)

    // Handle session analysis
    this.sessionInfo.mlTask.taskExecutor.submitToBackground(MLApiTaskExecutor.TaskPriority.LOW) {
      try {
        val analyser = this.sessionAnalyser
        // A missing analyser is reported as a successful, empty analysis rather than as an error.
        val successfulAnalysis = analyser?.analyseSessionWithTimeout(mlTree, timeout = this.sessionInfo.mlTask.maxAnalysisDuration, taskId = this.sessionInfo.mlTask.id)
                                 ?: listOf()
        sessionListener?.onSessionAnalysisFinished(analysisError = null, successfulAnalysis)
      }
      catch (e: Throwable) {
        // Any Throwable is logged and passed on with a null analysis, so the listener still hears
        // that analysis ended.
        this.systemLogger.error(e)
        sessionListener?.onSessionAnalysisFinished(analysisError = e, sessionAnalysis = null)
      }
    }

    // Handle tree analysis
    if (mlTree != null) {
      this.sessionInfo.mlTask.taskExecutor.submitToBackground(MLApiTaskExecutor.TaskPriority.LOW) {
        try {
          val perNodeAnalysis = this.treeAnalyser.analyseMLTreeWithTimeout(sessionInfo, mlTree)
          // buildAnalysedSessionTree returns the same node kind it receives, so a top node comes
          // back as a top node and the cast holds.
          sessionListener?.onTreeAnalysisFinished(analysisError = null, tree = buildAnalysedSessionTree(mlTree, perNodeAnalysis) as MLTree.ATopNode<M, P>)
        }
        catch (e: Throwable) {
          this.systemLogger.error(e)
          sessionListener?.onTreeAnalysisFinished(analysisError = e, tree = null)
        }
      }
    }
    else {
      // With no tree, nothing is queued, and the tree callback fires at once on the caller's
      // thread with both arguments null.
      sessionListener?.onTreeAnalysisFinished(analysisError = null, tree = null)
    }
  }

  /**
   * Recursively copies the tree, keeping each node's data and attaching the entry looked up by
   * that node in structureAnalysis. A node with no entry gets an empty map, and children keep
   * their order. Example: a Root with two Leaf children where only the first was analysed yields a
   * new Root whose second leaf has an empty analysis.
   */
  private fun buildAnalysedSessionTree(node: MLTree<M, P>, structureAnalysis: Map<MLTree<M, P>, Map<MLUnit<*>, List<EventPair<*>>>>): MLTree<M, P> {
    val nodeAnalysis = structureAnalysis[node] ?: mapOf()
    // This when is the return value, so it must cover every MLTree subclass; a new node kind needs
    // its own branch here.
    return when(node) {
      is MLTree.Middle -> MLTree.Middle<M, P>(
        units = node.units,
        context = node.context,
        features = node.features,
        children = node.children.map { buildAnalysedSessionTree(it, structureAnalysis) },
        analysis = nodeAnalysis,
      )
      is MLTree.Leaf -> MLTree.Leaf<M, P>(
        units = node.units,
        context = node.context,
        features = node.features,
        prediction = node.prediction,
        analysis = nodeAnalysis,
      )
      is MLTree.Root -> MLTree.Root<M, P>(
        node.units, node.context, node.mlModel, node.features,
        children = node.children.map { buildAnalysedSessionTree(it, structureAnalysis) },
        analysis = nodeAnalysis,
        platform = node.platform,
      )
      is MLTree.SolitaryNode -> MLTree.SolitaryNode<M, P>(
        units = node.units,
        context = node.context,
        mlModel = node.mlModel,
        features = node.features,
        prediction = node.prediction,
        analysis = nodeAnalysis,
        platform = node.platform,
      )
    }
  }
}
