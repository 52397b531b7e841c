/*
 * Models an immutable tree of ML evaluation nodes in four concrete shapes, each combining the top,
 * branching and bottom roles and each carrying runtime data plus an optional delayed analysis.
 * Traversal uses double dispatch: accept calls the visitor method that matches the node's class.
 * The two depth-aware visitors descend by handing each child a new visitor one level deeper.
 * withDelayedAnalysis copies a node with analysis attached, and analysis can only be read after
 * that copy is made.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.feature.joinedEventPairs
import com.jetbrains.ml.feature.storage.MLLocalStorageView
import com.jetbrains.ml.logs.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.MLTaskPlatform

sealed interface MLNode<out M : MLModel<out P>, out P> {

  val runtimeData: MLNodeRuntimeData

  val context: Map<String, Any> get() = runtimeData.context
  val units: MLUnitsMap get() = runtimeData.units
  val features: MLLocalStorageView get() = runtimeData.features
  val runtimeAnalysis: Map<MLUnit<*>, List<EventPair<*>>> get() = runtimeData.runtimeAnalysis
  /**
   * Null until a withDelayedAnalysis copy supplies it; reading analysis before then fails in
   * requireNotNull with IllegalArgumentException.
   */
  val delayedAnalysis: Map<MLUnit<*>, List<EventPair<*>>>?
  val analysis: Map<MLUnit<*>, List<EventPair<*>>>
    get() =
      listOf(requireNotNull(delayedAnalysis), runtimeData.runtimeAnalysis).joinedEventPairs()

  fun accept(visitor: Visitor<@UnsafeVariance M, @UnsafeVariance P>)

  // Top nodes have no parents
  sealed interface ATopNode<out M : MLModel<out P>, out P> : MLNode<M, P> {
    val mlModel: M?
    val platform: MLTaskPlatform
  }

  // Branching nodes are those nodes that are not leaves
  // They might be roots and nodes in the middle
  sealed interface ABranchingNode<out M : MLModel<out P>, out P> : MLNode<M, P> {
    val children: Collection<MLNode<M, P>>
  }

  // Bottom nodes are nodes that does not have children
  sealed interface ABottomNode<out M : MLModel<out P>, out P> : MLNode<M, P> {
    val prediction: P?
  }

  /**
   * Node in the nested tree that is both the top and the bottom one.
   * @property platform evaluation platform of this node
   * @property delayedAnalysis analysis attached later, required by [analysis]
   */
  class SolitaryNode<M : MLModel<P>, P>(
    override val mlModel: M?,
    override val prediction: P?,
    override val platform: MLTaskPlatform,
    override val runtimeData: MLNodeRuntimeData,
    override val delayedAnalysis: Map<MLUnit<*>, List<EventPair<*>>>?,
  ) : ATopNode<M, P>,
      ABottomNode<M, P> {

    override fun accept(visitor: Visitor<M, P>) {
      visitor.acceptSolitaryNode(this)
    }

    /**
     * Builds a new node with the same fields and the given analysis; the receiver is left
     * unchanged.
     */
    internal fun withDelayedAnalysis(
      suspendableAnalysis: Map<MLUnit<*>, List<EventPair<*>>>,
    ): SolitaryNode<M, P> =
      SolitaryNode(mlModel, prediction, platform, runtimeData, suspendableAnalysis)
  }

  class Root<M : MLModel<P>, P>(
    override val mlModel: M?,
    override val children: Collection<MLNode<M, P>>,
    override val platform: MLTaskPlatform,
    override val runtimeData: MLNodeRuntimeData,
    override val delayedAnalysis: Map<MLUnit<*>, List<EventPair<*>>>?,
  ) : ATopNode<M, P>,
      ABranchingNode<M, P> {

    override fun accept(visitor: Visitor<M, P>) {
      visitor.acceptRoot(this)
    }

    /**
     * Takes the children as well, so the caller can pass children that have already been rebuilt
     * with their own analysis; the old children are dropped.
     */
    internal fun withDelayedAnalysis(
      suspendableAnalysis: Map<MLUnit<*>, List<EventPair<*>>>,
      children: List<MLNode<M, P>>,
    ): Root<M, P> =
      Root(mlModel, children, platform, runtimeData, suspendableAnalysis)
  }

  /**
   * Node in the nested tree.
   * @property delayedAnalysis analysis attached later, required by [analysis]
   */
  class Middle<M : MLModel<P>, P>(
    override val children: Collection<MLNode<M, P>>,
    override val runtimeData: MLNodeRuntimeData,
    override val delayedAnalysis: Map<MLUnit<*>, List<EventPair<*>>>?,
  ) : ABranchingNode<M, P> {

    override fun accept(visitor: Visitor<M, P>) {
      visitor.acceptMiddle(this)
    }

    internal fun withDelayedAnalysis(
      suspendableAnalysis: Map<MLUnit<*>, List<EventPair<*>>>,
      children: List<MLNode<M, P>>,
    ): Middle<M, P> =
      Middle(children, runtimeData, suspendableAnalysis)
  }

  /**
   * Leaf in the nested tree.
   * @property delayedAnalysis analysis attached later, required by [analysis]
   */
  class Leaf<M : MLModel<P>, P>(
    override val prediction: P?,
    override val runtimeData: MLNodeRuntimeData,
    override val delayedAnalysis: Map<MLUnit<*>, List<EventPair<*>>>?,
  ) : ABottomNode<M, P> {

    override fun accept(visitor: Visitor<M, P>) {
      visitor.acceptLeaf(this)
    }

    internal fun withDelayedAnalysis(
      suspendableAnalysis: Map<MLUnit<*>, List<EventPair<*>>>,
    ): Leaf<M, P> = Leaf(prediction, runtimeData, suspendableAnalysis)
  }

  interface Visitor<in M : MLModel<P>, in P> {
    /**
     * Fixes both type parameters to Any, for visitors that do not depend on the model or
     * prediction type.
     */
    interface OfAny : Visitor<MLModel<Any>, Any>

    /**
     * Each default does nothing, so an implementer overrides only the node kinds it handles.
     */
    fun acceptSolitaryNode(solitaryNode: SolitaryNode<M, P>) = Unit
    fun acceptRoot(root: Root<M, P>) = Unit
    fun acceptMiddle(middle: Middle<M, P>) = Unit
    fun acceptLeaf(leaf: Leaf<M, P>) = Unit
  }

  /**
   * Visitor base class that visits exactly one depth of nodes
   */
  abstract class VisitorOfDepth<in M : MLModel<P>, in P>
  /**
   * thisVisitorDepth is the depth of the node this instance is visiting, and nodeDepth is the
   * target. The public constructor starts thisVisitorDepth at 0 for the node where traversal
   * begins.
   */
  private constructor(
    private val thisVisitorDepth: Int,
    private val nodeDepth: Int,
  ) : MLNode.Visitor<M, P> {

    constructor(depth: Int) : this(0, depth)

    abstract fun visitNodeOnDepth(node: MLNode<M, P>)

    /**
     * Example: VisitorOfDepth(1) on a Root is at 0, which is not 1, so each child gets a visitor
     * at depth 1 that matches and calls visitNodeOnDepth.
     */
    private fun maybeVisitLevel(node: MLNode<M, P>): Boolean =
      if (thisVisitorDepth == nodeDepth) {
        visitNodeOnDepth(node)
        true
      } else {
        false
      }

    final override fun acceptMiddle(middle: MLNode.Middle<M, P>) {
      if (maybeVisitLevel(middle)) return

      for (child in middle.children) {
        child.accept(DeeperNodeVisitor())
      }
    }

    /**
     * A leaf has no children, so reaching one before the target depth throws
     * IllegalArgumentException. With uneven branches this happens as soon as any shorter branch
     * ends, even if another branch is deep enough.
     */
    final override fun acceptLeaf(leaf: MLNode.Leaf<M, P>) = require(maybeVisitLevel(leaf)) {
      "The deepest level in the session tree is $thisVisitorDepth, given level $nodeDepth does not exist"
    }

    final override fun acceptRoot(root: MLNode.Root<M, P>) {
      if (maybeVisitLevel(root)) return

      for (child in root.children) {
        child.accept(DeeperNodeVisitor())
      }
    }

    /**
     * A solitary node is the whole tree, so only depth 0 can match here.
     */
    final override fun acceptSolitaryNode(solitaryNode: MLNode.SolitaryNode<M, P>) =
      require(maybeVisitLevel(solitaryNode)) {
        "The only level in the session tree is $thisVisitorDepth, given level $nodeDepth does not exist"
      }

    /**
     * As an inner class it reads the enclosing depths and sends each match back to the outermost
     * visitor's visitNodeOnDepth.
     */
    private inner class DeeperNodeVisitor : VisitorOfDepth<M, P>(thisVisitorDepth + 1, nodeDepth) {
      override fun visitNodeOnDepth(node: MLNode<M, P>) = this@VisitorOfDepth.visitNodeOnDepth(node)
    }

    abstract class OfAny(depth: Int) : VisitorOfDepth<MLModel<Any>, Any>(depth)
  }

  /**
   * Visitor base class for traversing the tree of nodes.
   */
  abstract class VisitorRecursive<in M : MLModel<P>, in P> private constructor(private val depth: Int) :
    MLNode.Visitor<M, P> {
    constructor() : this(0)

    /**
     * Receives the depth of the node. For Root and Middle a false result skips that node's
     * children; for Leaf and SolitaryNode the result is ignored.
     */
    abstract fun acceptNode(depth: Int, node: MLNode<M, P>): Boolean

    override fun acceptMiddle(middle: MLNode.Middle<M, P>) {
      val goDeeperIntoChildren = acceptNode(depth, middle)
      if (!goDeeperIntoChildren) return

      for (child in middle.children) {
        child.accept(nextDepthVisitor())
      }
    }

    override fun acceptLeaf(leaf: MLNode.Leaf<M, P>) {
      acceptNode(depth, leaf)
    }

    override fun acceptRoot(root: MLNode.Root<M, P>) {
      val goDeeperIntoChildren =
        acceptNode(
          depth,
          root,
        )
      if (!goDeeperIntoChildren) return

      for (child in root.children) {
        child.accept(nextDepthVisitor())
      }
    }

    override fun acceptSolitaryNode(solitaryNode: MLNode.SolitaryNode<M, P>) {
      acceptNode(depth, solitaryNode)
    }

    /**
     * Makes an anonymous visitor at depth + 1 that forwards to this visitor's acceptNode. For
     * example, root children are reported at depth 1 and their children at depth 2.
     */
    private fun nextDepthVisitor() =
      object : VisitorRecursive<M, P>(depth + 1) {
        override fun acceptNode(depth: Int, node: MLNode<M, P>) =
          this@VisitorRecursive.acceptNode(depth, node)
      }

    abstract class OfAny : VisitorRecursive<MLModel<Any>, Any>()
  }
}
