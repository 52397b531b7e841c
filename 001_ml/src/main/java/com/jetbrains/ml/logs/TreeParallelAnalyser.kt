/*
 * Runs several tree analysers at once on the task's executor and combines their per-tree results.
 * Every analysis is started before any is awaited. Results are then awaited in collection order
 * under one shared timeout, and a timeout becomes an exception naming the awaited analyser and
 * those still unfinished.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.analysis.MLTreeAnalyserTyped
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.tree.MLTree
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Collection of mlTree-based analysis methods that are organised to work in parallel.
 */
class TreeParallelAnalyser<M : MLModel<P>, P>(
  analysers: Collection<MLTreeAnalyserTyped<M, P>>
) : MLTreeAnalyserTyped<M, P> {
  /**
   * Unsupported entry point; callers must use analyseMLTreeWithTimeout, which enforces the task's
   * duration limit.
   */
  override suspend fun analyseMLTree(sessionInfo: MLSessionInfo<M, P>, tree: MLTree.ATopNode<M, P>): Map<MLTree<M, P>, Map<MLUnit<*>, List<EventPair<*>>>> {
    throw RuntimeException("Use analyseMLTreeWithTimeout")
  }

  internal suspend fun analyseMLTreeWithTimeout(sessionInfo: MLSessionInfo<M, P>, tree: MLTree.ATopNode<M, P>): Map<MLTree<M, P>, Map<MLUnit<*>, List<EventPair<*>>>> {
    val futureAnalysis = analysers.map { analyser ->
      analyser to sessionInfo.mlTask.taskExecutor.background {
        analyser.analyseMLTree(sessionInfo, tree)
      }
    }
    // Set before each await, so on timeout it names the analyser being waited on, not necessarily
    // the slowest one.
    val lastAnalyser: AtomicReference<MLTreeAnalyserTyped<M, P>?> = AtomicReference(null)
    val fullAnalysis: ConcurrentLinkedQueue<Map<MLTree<M, P>, Map<MLUnit<*>, List<EventPair<*>>>>> = ConcurrentLinkedQueue()
    try {
      // One budget covers all awaits together, not each analyser separately.
      withTimeout(sessionInfo.mlTask.maxAnalysisDuration) {
        for ((analyser, future) in futureAnalysis) {
          lastAnalyser.set(analyser)
          fullAnalysis.add(future.await())
        }
      }
    } catch (e: TimeoutCancellationException) {
      throw Exception("ML tree analysis of ML task ${sessionInfo.mlTask.id} is taking too long. The last executed analyser: ${lastAnalyser.get()}\n\nThese analysers are still working:${futureAnalysis.filter { !it.second.isCompleted }.joinToString("\n\t- ", prefix = "\n\t- ") { it.first.toString() }}\n" )
    }
    // Example: two analysers both returning entries for tree T give T a two-element list, which
    // mergePerTier combines into one map.
    return fullAnalysis.flatMap { it.entries }.groupBy({ it.key }, { it.value }).mapValues { it.value.mergePerTier { mutableListOf() } }
  }

  override val declaration: Map<MLUnit<*>, List<EventField<*>>> = analysers.map { it.declaration }.mergePerTier { mutableListOf() }

  private val analysers: Collection<MLTreeAnalyserTyped<M, P>> = analysers
}
