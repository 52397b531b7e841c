package com.jetbrains.ml.analysis

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.tree.MLTree

/**
 * Attaches results to particular tree nodes: each node maps to event pairs per ML unit, following
 * declaration.
 */
interface MLTreeAnalyserTyped<M, P> where M : MLModel<out P> {

  /**
   * Provide the declaration of all fields that will be returned by analysis
   */
  val declaration: Map<MLUnit<*>, List<EventField<*>>>

  /**
   * Analyse the ML tree.
   *
   * @return EventPairs for the corresponding ML Units
   */
  suspend fun analyseMLTree(sessionInfo: MLSessionInfo<M, P>, tree: MLTree.ATopNode<M, P>): Map<MLTree<M, P>, Map<MLUnit<*>, List<EventPair<*>>>>?
}
