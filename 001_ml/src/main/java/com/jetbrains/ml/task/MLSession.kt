/*
 * Runs one session of an ML task through a forward-only state machine: not started, started,
 * finished. Construction builds the session info, using the given id or a random one, and
 * immediately broadcasts the session start to the task's analysers. The root builder can be taken
 * only once. The builder it returns hands the built top node back through a callback. finish
 * broadcasts that node, which is null if no tree was built. All buildRoot and buildSolitaryNode
 * helpers go through rootBuilder, so only one of them may be called per session.
 */
package com.jetbrains.ml.task

import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.feature.computation.FeaturesComputationMoment
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.session.MLSessionBroadcast
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.tree.FeaturesComputationConfigurator
import com.jetbrains.ml.tree.MLSolitaryNodeBuilder
import com.jetbrains.ml.tree.MLTree
import com.jetbrains.ml.tree.MLTreeMiddleNodeBuilder
import com.jetbrains.ml.tree.MLTreeRootBuilder
import com.jetbrains.ml.tree.MLTreeTopNodeBuilder
import com.jetbrains.ml.tree.SolitaryNodeCallConfigurator
import com.jetbrains.ml.unit.MLUnitsMap
import kotlin.random.Random

/**
 * [MLSessionInfo] is preserved during the whole session.
 *
 * function [finish] finishes the session
 */
class MLSession<M : MLModel<P>, P>(
    private val mlTask: MLTask<M, P>,
    customSessionId: Long?,
    computationMomentsSubscriptions: Collection<FeaturesComputationMoment<*>.Subscription>,
    platform: MLApiPlatform,
) {
    private enum class SessionState {
        NOT_STARTED, STARTED, FINISHED
    }

    private var state: SessionState =
        SessionState.NOT_STARTED

    /**
     * A null customSessionId gets a random Long, and nothing checks it for uniqueness.
     */
    private val sessionInfo: MLSessionInfo<M, P> =
        MLSessionInfo(
            platform, computationMomentsSubscriptions, mlTask, mlTask.mlModelProvider,
            mlTask.ignoredFeatures, customSessionId ?: Random.nextLong())

    /**
     * The start is broadcast during construction, so analysers see it even if the session never
     * builds a tree.
     */
    private val sessionBroadcast =
        MLSessionBroadcast(
            sessionInfo, mlTask.id, mlTask.mlTaskAnalysers, mlTask.mlTreeAnalysers
        ).also { sessionBroadcast ->
            sessionBroadcast.broadcastSessionStarted(sessionInfo)
        }

    /**
     * Set by the builder callback once the top node is built. It stays null if finish comes first.
     */
    private var mlTreeTopNode: MLTree.ATopNode<M, P>? =
        null

    val id: Long get() = sessionInfo.sessionId

    /**
     * The first function that should be called to get a builder of ML tree construction.
     * Next step - call [MLTreeRootBuilder.buildRoot]
     *
     * In case of solitary nodes: [buildSolitaryNode]
     */
    val rootBuilder: MLTreeTopNodeBuilder<M, P>
        get() {
            // Reading this property changes state, so a second read throws
            // IllegalArgumentException, as does a read after finish.
            if (state != SessionState.NOT_STARTED) {
                throw java.lang.IllegalArgumentException(
                    "ML task $mlTask's session state is ${state}, can't get another root builder")
            }

            state = SessionState.STARTED
            // A task with exactly one level gets the solitary-node builder. Tasks with more levels
            // get the root builder, which leads to middle nodes.
            return if (mlTask.levels.size == 1) {
                MLSolitaryNodeBuilder(sessionInfo, sessionBroadcast)
                { mlTreeTopNode = it }
            } else {
                MLTreeRootBuilder(sessionInfo, sessionBroadcast)
                { mlTreeTopNode = it }
            }
        }

    /**
     * This consumes the root builder, so a later buildRoot or buildSolitaryNode call in this
     * session throws.
     */
    fun buildSolitaryNode(
        rootUnits: MLUnitsMap,
        rootContext: Any? = null,
    ): SolitaryNodeCallConfigurator<
        FeaturesComputationConfigurator<P>, FeaturesComputationConfigurator<Unit>> =
        rootBuilder.buildSolitaryNode(rootUnits, rootContext)

    /**
     * For example, buildSolitaryNode(a, b) wraps both units in an MLUnitsMap and uses a null root
     * context.
     */
    fun buildSolitaryNode(vararg rootUnits: MLUnitInstance<*>) =
        buildSolitaryNode(MLUnitsMap.of(*rootUnits))

    fun buildRoot(
        rootUnits: MLUnitsMap,
        rootContext: Any? = null,
    ): FeaturesComputationConfigurator<MLTreeMiddleNodeBuilder<M, P>> =
        rootBuilder.buildRoot(rootUnits, rootContext)

    fun buildRoot(vararg rootUnits: MLUnitInstance<*>) =
        buildRoot(MLUnitsMap.of(*rootUnits))

    /**
     * Finishing an unstarted session is allowed and broadcasts a null top node. Only a second
     * finish throws.
     */
    fun finish() {
        if (state == SessionState.FINISHED) {
            throw java.lang.IllegalArgumentException("ML session of $mlTask has already been finished")
        }
        sessionBroadcast.broadcastSessionFinished(mlTreeTopNode)
        // The state is set after the broadcast, so if the broadcast throws, the session is not
        // marked finished and finish can be called again.
        state = SessionState.FINISHED
    }
}
