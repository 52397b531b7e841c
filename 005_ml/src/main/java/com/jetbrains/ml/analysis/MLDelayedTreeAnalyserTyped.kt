/*
 * Declares an analyser that runs on a finished session's ML tree and returns event pairs grouped
 * by node, drawn from its declared fields.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.logs.EventField
import com.jetbrains.ml.logs.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.tree.MLNode

interface MLDelayedTreeAnalyserTyped<M : MLModel<P>, P> : EventFieldsDeclarator {
  override val declaration: List<EventField<*>>

  /**
   * Returns a value for any subset of [declaration] fields.
   *
   * Note: consider using [unit].
   */
  suspend fun analyseMLTree(session: MLSession<M, P>, tree: MLNode.ATopNode<M, P>): Map<MLNode<M, P>?, List<EventPair<*>>>?

  val unit: MLUnit<*>

  /**
   * Defaults to requiring the tree, since analyseMLTree takes a non-null top node.
   */
  override val policy: AnalysisComputationPolicy
    get() = AnalysisComputationPolicy(requiresMLTree = true)
}
