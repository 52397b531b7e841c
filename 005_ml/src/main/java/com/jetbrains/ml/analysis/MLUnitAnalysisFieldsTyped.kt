/*
 * An abstract analyser collects feedback on instances of one unit and turns it into event pairs
 * attached to nodes of an ML tree. Callers use cancelFeedback or a feedbackEventPairs overload.
 * Each of these passes submitFeedback a function from a joined units map and an instance to event
 * pairs. analyseMLTree later reads that function back through session.getFeedback. On failure it
 * logs a warning and yields an empty map. Otherwise it walks the tree depth first and applies the
 * function at the topmost node on each path that carries the unit.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.logs.EventField
import com.jetbrains.ml.logs.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.tree.MLNode
import com.jetbrains.ml.unit.unitsMapJoined
import kotlin.time.Duration

/**
 * Specialised version of [MLDelayedTreeAnalyserTyped] that requires
 * the analyser to wait for feedback on the instances of [unit].
 *
 * The analyser must first demand feedback which consists of the following:
 * 1. the events (i.e. [expectedDeclaration]) that the analyser expects to receive;
 * 2. the callback (i.e. [feedbackEventPairs]) using which the analyser
 *    will OPTIONALLY receive the data;
 * 3. the timeout (i.e. [waitForFeedback]) for how long the analyser should
 *    wait before giving up on receiving the data;
 * 4. whether to throw when the data is not received in time.
 */
abstract class MLUnitAnalysisFieldsTyped<I : Any, M : MLModel<P>, P> internal constructor(
    override val unit: MLUnit<I>,
    waitForFeedback: Duration?,
    throwOnTimeout: Boolean,
) : FeedbackReceiver<(MLUnitsMap, I) -> List<EventPair<*>>>(
    waitForFeedback = waitForFeedback,
    throwOnTimeout = throwOnTimeout,
), MLDelayedTreeAnalyserTyped<M, P> {

    /**
     * Subclasses list the fields their feedback carries; both expectedDeclaration and declaration
     * are derived from this list.
     */
    abstract val feedbackDeclaration: List<EventField<*>>

    final override val expectedDeclaration: List<EventField<*>> get() = feedbackDeclaration

    /**
     * Appends the inherited failure fields, so the declared schema also covers what is logged when
     * feedback fails.
     */
    final override val declaration: List<EventField<*>> get() = feedbackDeclaration + feedbackFailureDeclaration

    /**
     * Every instance maps to an empty list, so analyseMLTree puts no node into its result.
     */
    fun cancelFeedback(mlSession: MLSession<out M, out P>) =
        feedbackEventPairs(mlSession) { _, _ -> emptyList() }

    /**
     * Instances missing from the map give an empty list and get no entry; the units map argument
     * is ignored.
     */
    fun feedbackEventPairs(mlSession: MLSession<out M, out P>, feedbacks: Map<I, List<EventPair<*>>>) =
        submitFeedback(mlSession) { _, it -> feedbacks[it] ?: emptyList() }

    /**
     * Only an instance equal to unitInstance gets the pairs. With feedback given for A, a node
     * holding B records nothing.
     */
    fun feedbackEventPairs(mlSession: MLSession<out M, out P>, unitInstance: I, vararg feedback: EventPair<*>) =
        submitFeedback(mlSession) { _, it -> if (it == unitInstance) feedback.toList() else emptyList() }

    /**
     * The function receives the units joined along the path from the root to the node, so feedback
     * can depend on that context.
     */
    fun feedbackEventPairs(
        mlSession: MLSession<out M, out P>,
        produceFeedback: (MLUnitsMap, I) -> List<EventPair<*>>,
    ) = submitFeedback(mlSession, produceFeedback)

    override fun toString(): String = "MLUnitAnalysisFieldsTyped(fields=$feedbackDeclaration)"

    final override suspend fun analyseMLTree(
        session: MLSession<M, P>,
        tree: MLNode.ATopNode<M, P>,
    ): Map<MLNode<M, P>, List<EventPair<*>>> {
        return when (val feedbackOrFailure = session.getFeedback()) {
            is FeedbackReceiver.FeedbackOrFailure.Failure -> {
                tree.platform.systemLoggerBuilder
                    .build(this::class.java)
                    .warn {
                        // Each failure entry becomes an indented line reading "description: data".
                        val details = feedbackOrFailure.failure
                            .joinToString(separator = "\n\t- ", prefix = "\n\t- ") { entry ->
                                "${entry.field.lazyDescription()}: ${entry.data}"
                            }
                        "Unable collect feedback from $this\nDetails:$details"
                    }
                emptyMap()
            }
            is FeedbackReceiver.FeedbackOrFailure.Feedback -> {
                val getFeedbackForInstance = feedbackOrFailure.feedback
                val analysis = mutableMapOf<MLNode<M, P>, List<EventPair<*>>>()
                tree.accept(
                    object : MLNode.Visitor<M, P> {
                        // Holds the units maps of the current node and its ancestors;
                        // withPathToRoot pushes and pops them.
                        val unitsOnPathToRoot = mutableListOf<MLUnitsMap>()
                        // Returning true stops descent below a node that carries the unit. For
                        // example, if the root lacks the unit and a middle node has it, the middle
                        // node is queried and its children are never visited.
                        fun MLNode<M, P>.checkNode(): Boolean {
                            if (!runtimeData.units.contains(unit)) return false
                            // Includes this node's own units, because withPathToRoot pushed them
                            // before the action ran.
                            val taskUnits = unitsMapJoined(unitsOnPathToRoot)
                            val instanceFeedback =
                                getFeedbackForInstance(
                                    taskUnits,
                                    runtimeData.units[unit],
                                )
                            if (instanceFeedback.isNotEmpty()) {
                                analysis[this] = instanceFeedback
                            }
                            return true
                        }

                        private fun MLNode<M, P>.withPathToRoot(action: () -> Unit) {
                            unitsOnPathToRoot.add(runtimeData.units)
                            try {
                                action()
                            } finally {
                                // Runs in finally so the stack stays balanced if the action
                                // throws, and later siblings never see stale ancestors.
                                unitsOnPathToRoot.removeLast()
                            }
                        }

                        override fun acceptMiddle(middle: MLNode.Middle<M, P>) {
                            middle.withPathToRoot {
                                // Returning from the lambda skips the children but still pops the
                                // stack.
                                if (middle.checkNode()) return@withPathToRoot
                                middle.children.forEach { it.accept(this) }
                            }
                        }

                        override fun acceptLeaf(leaf: MLNode.Leaf<M, P>) {
                            // Leaves have no children, so the result of checkNode does not matter
                            // here.
                            leaf.withPathToRoot { leaf.checkNode() }
                        }

                        override fun acceptRoot(root: MLNode.Root<M, P>) {
                            root.withPathToRoot {
                                if (root.checkNode()) return@withPathToRoot
                                root.children.forEach { it.accept(this) }
                            }
                        }

                        override fun acceptSolitaryNode(solitaryNode: MLNode.SolitaryNode<M, P>) {
                            solitaryNode.withPathToRoot { solitaryNode.checkNode() }
                        }
                    },
                )
                // Holds only the topmost unit-carrying nodes whose feedback came back non-empty.
                analysis
            }
        }
    }
}
