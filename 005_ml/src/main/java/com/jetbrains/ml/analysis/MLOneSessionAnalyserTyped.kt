package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.monitoring.MLSessionListenerTyped
import com.jetbrains.ml.tree.MLNode

interface MLOneSessionAnalyserTyped<M : MLModel<P>, P> {
  /**
   * Default writes no fields, so an implementer using only sessionListener need not override this.
   */
  suspend fun analyseSession(tree: MLNode.ATopNode<M, P>?): List<EventPair<*>> {
    return emptyList()
  }

  /**
   * An optional listener with methods to subscribe on certain events.
   */
  val sessionListener: MLSessionListenerTyped<M, P>? get() = null
}
