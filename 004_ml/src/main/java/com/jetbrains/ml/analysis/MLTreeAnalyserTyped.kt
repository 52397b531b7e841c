/*
 * Declares the contract for analysers that inspect one ML tree. An implementation declares the
 * fields it emits, the unit it belongs to and a computation policy that defaults to suspendable,
 * and then computes event pairs for nodes of the tree.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.tree.MLTree

/**
 * Produces extra information based on content of a single [MLTree] in particular move.
 */
interface MLTreeAnalyserTyped<in M : MLModel<P>, in P> : EventFieldsDeclarator {
  override val declaration: List<EventField<*>>
  override val policy: AnalysisComputationPolicy get() = AnalysisComputationPolicy(suspendable = true)
  val unit: MLUnit<*>
  /**
   * The result is keyed by tree nodes, so a single call can attach event pairs to any node below
   * the given top node.
   */
  suspend fun analyseMLTree(sessionInfo: MLSessionInfo<M, P>, tree: MLTree.ATopNode<M, P>): Map<MLTree<M, P>, List<EventPair<*>>>
}
