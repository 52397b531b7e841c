/*
 * Runs every unit's delayed tree analysers concurrently on the session's background executor and
 * combines their results into one map keyed by tree node. All analysers are started first, then
 * awaited in map order under one timeout taken from the session's task, and each result is
 * re-keyed by its unit and queued. On timeout it throws, naming the analyser last awaited and
 * those still unfinished. Otherwise the queued maps are grouped by node and merged per tier.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.analysis.MLDelayedTreeAnalyserTyped
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.tree.MLNode
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class TreeParallelAnalyser<M: MLModel<out P>, P>(
  analysers: Map<MLUnit<*>, Collection<MLDelayedTreeAnalyserTyped<in M, in P>>>
) {
  /**
   * Unchecked cast that drops the in-projection, so later calls can pass M and P to the analysers
   * directly.
   */
  private val analysers: Map<MLUnit<*>, Collection<MLDelayedTreeAnalyserTyped<M, P>>> =
    analysers as Map<MLUnit<*>, Collection<MLDelayedTreeAnalyserTyped<M, P>>>

  /**
   * Each unit maps to the concatenation of its analysers' declared fields, combined through
   * flattenCheckingDuplicates.
   */
  val declaration: Map<MLUnit<*>, List<EventField<*>>> = flattenCheckingDuplicates(analysers.map {
    (unit, unitAnalysers) -> mapOf(unit to unitAnalysers.flatMap { it.declaration })
  })


  /**
   * @param [M] model of [MLSession] on which it is being run
   * @param [P] prediction of [MLSession] on which it is being run
   *
   * @return A result that can be sent to logs.
   */
  internal suspend fun analyseMLTreeWithTimeout(
    session: MLSession<M, P>,
    tree: MLNode.ATopNode<M, P>
  ): Map<MLNode<M, P>, Map<MLUnit<*>, List<EventPair<*>>>> {
    // Every future is launched before any await, so the analysers overlap and the timeout bounds
    // total waiting rather than each analyser.
    val futureAnalysisPerUnit = analysers.mapValues { (_, unitAnalysers) ->
      unitAnalysers.map { unitAnalyser ->
        unitAnalyser to session.taskExecutor.background(
          TreeParallelAnalyserAnalyseMLTreeWithTimeoutFutureAnalysisPerUnitClosure1x1x1(unitAnalyser, session, tree)
        )
      }
    }

    val lastAnalyser = AtomicReference<MLDelayedTreeAnalyserTyped<M, P>?>(null)
    val fullAnalysis = ConcurrentLinkedQueue<Map<MLNode<M, P>, Map<MLUnit<*>, List<EventPair<*>>>>>()

    try {
      withTimeout(session.mlTask.maxDelayedAnalysisDuration) {
        for ((unit, futureAnalysis) in futureAnalysisPerUnit) {
          for ((analyser, future) in futureAnalysis) {
            // Set before awaiting, so on timeout it names the analyser that was being waited on.
            lastAnalyser.set(analyser)
            val doneAnalysis = future.await()
            // For unit U, a result {node: pairs} becomes {node: {U: pairs}}.
            fullAnalysis.add(doneAnalysis.mapValues { mapOf(unit to it.value) })
          }
        }
      }
    }
    catch (e: TimeoutCancellationException) {
      val id = session.mlTask.id
      val lastExecuted = lastAnalyser.get()
      val stillWorking = futureAnalysisPerUnit.values.flatten().filter { !it.second.isCompleted }
      throw RuntimeException(
        "ML tree analysis of ML task $id is taking too long. The last executed analyser: $lastExecuted\n\nThese analysers are still working:" + stillWorking.joinToString(prefix = "\n\t- ", separator = "\n\t- ", transform = { it.first.toString() }) + "\n"
      )
    }
    // Grouping by node gives each node a list of per-unit maps, which mergePerTier combines using
    // a fresh ArrayList as the starting value.
    return fullAnalysis.flatMap { it.entries }.groupBy({ it.key },{ it.value }).mapValues { (_, value) -> mergePerTier(value) { arrayListOf() } }
  }

}
