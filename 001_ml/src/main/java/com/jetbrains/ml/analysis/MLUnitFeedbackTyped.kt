/*
 * Receives feedback tied to one instance of an ML unit and attaches it to the tree node holding
 * that instance. Feedback is submitted per session as an instance plus event pairs. analyseMLTree
 * fetches that feedback and logs and drops any failure. Otherwise it walks the tree to find the
 * node whose unit value matches the instance and maps that node to the pairs.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.tree.MLTree
import kotlin.time.Duration

abstract class MLUnitFeedbackTyped<I : Any, M, P>(
  private val unit: MLUnit<I>,
  waitForFeedback: Duration,
  throwOnTimeout: Boolean
) : FeedbackReceiver<Pair<I, List<EventPair<*>>>>(waitForFeedback, throwOnTimeout), MLTreeAnalyserTyped<M, P> where M : MLModel<out P> {

  abstract val feedbackDeclaration: List<EventField<*>>

  /**
   * Used to find required ML Node
   */
  open fun isSameInstance(first: I, second: I): Boolean = first == second

  fun feedbackEventPairs(sessionId: Long, unitInstance: I, vararg feedback: EventPair<*>) {
    submitFeedback(sessionId, unitInstance to listOf(*feedback))
  }

  override fun toString(): String = "MLUnitFeedback(fields=${feedbackDeclaration.map { it.name }})"

  final override val expectedDeclaration: List<EventField<*>>
    get() = feedbackDeclaration

  /**
   * Declared under the single unit this receiver was built with, with the failure fields appended
   * after the feedback fields.
   */
  final override val declaration: Map<MLUnit<*>, List<EventField<*>>>
    get() = mapOf(unit to (feedbackDeclaration + feedbackFailureDeclaration))

  final override suspend fun analyseMLTree(
    sessionInfo: MLSessionInfo<M, P>,
    tree: MLTree.ATopNode<M, P>
  ): Map<MLTree<M, P>, Map<MLUnit<*>, List<EventPair<*>>>>? {
    val sessionId = sessionInfo.sessionId
    val feedbackOrFailure = getFeedback(sessionId)

    if (feedbackOrFailure is FeedbackReceiver.FeedbackOrFailure.Failure) {
      tree.platform.systemLoggerBuilder.build(this::class.java).warn {
        "Unable to log feedback for ML unit $unit which includes fields ${feedbackDeclaration.map { it.name }}" +
        "\nDetails:" + feedbackOrFailure.failure.joinToString(separator = "\n\t- ", prefix = "\n\t- ") { it.field.lazyDescription() + ": " + it.data }
      }
      // On failure the reasons go only to the warning log, and no node receives any pairs.
      return emptyMap()
    }

    if (feedbackOrFailure is FeedbackReceiver.FeedbackOrFailure.Feedback) {
      val (instance, unitAnalysis) = feedbackOrFailure.feedback
      var nodeWithInstance: MLTree<M, P>? = null

      tree.accept(object : MLTree.Visitor<M, P> {

        // Returns true whenever the node carries the unit at all, even if the instance differs, so
        // callers stop descending below it. A match is only recorded, and a later matching node
        // overwrites an earlier one.
        private fun checkNode(node: MLTree<M, P>): Boolean {
          if (unit !in node.units) {
            return false
          }
          // The cast is unchecked; isSameInstance defaults to equality, but subclasses may
          // override it.
          if (isSameInstance(node.units[unit] as I, instance)) {
            nodeWithInstance = node
          }
          return true
        }

        override fun acceptMiddle(middle: MLTree.Middle<M, P>) {
          if (checkNode(middle)) {
            return
          }
          middle.children.forEach { child -> child.accept(this) }
        }

        override fun acceptLeaf(leaf: MLTree.Leaf<M, P>) {
          checkNode(leaf)
        }

        override fun acceptRoot(root: MLTree.Root<M, P>) {
          if (checkNode(root)) {
            return
          }
          root.children.forEach { child -> child.accept(this) }
        }

        override fun acceptSolitaryNode(solitaryNode: MLTree.SolitaryNode<M, P>) {
          checkNode(solitaryNode)
        }
      })

      // Throws IllegalArgumentException when no visited node held a matching instance.
      return mapOf(requireNotNull(nodeWithInstance) to mapOf(unit to unitAnalysis))
    }

    throw NoWhenBranchMatchedException()
  }
}
