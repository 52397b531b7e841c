package com.jetbrains.ml.session

import com.jetbrains.ml.MLTask
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.computation.FeaturesComputationMoment
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor
import com.jetbrains.ml.tree.FeaturesComputationConfigurator
import com.jetbrains.ml.tree.MLSolitaryNodeBuilder
import com.jetbrains.ml.tree.MLTree
import com.jetbrains.ml.tree.MLTreeBuilder
import com.jetbrains.ml.tree.MLTreeMiddleNodeBuilder
import com.jetbrains.ml.tree.MLTreeRootBuilder
import com.jetbrains.ml.tree.MLTreeTopNodeBuilder
import com.jetbrains.ml.tree.SolitaryNodeCallConfigurator
import com.jetbrains.ml.unit.unitsMapOf
import kotlin.random.Random

/**
 * One session builds at most one tree and moves NOT_STARTED, then STARTED, then FINISHED.
 */
class MLSession<M, P> internal constructor(
  mlTask: MLTask<M, P>,
  customSessionId: Long?,
  computationMomentsSubscriptions: Collection<FeaturesComputationMoment<*>.Subscription>,
  platform: MLApiPlatform,
  taskExecutor: MLApiTaskExecutor,
) where M : MLModel<out P> {
  val id: Long /* assigned ML session id, to which all loggings will be bound */ get() = info.sessionId

  private var state = SessionState.NOT_STARTED

  private val runtimeSessionAnalysis = MLSessionRuntimeAnalysis(mlTask.runtimeSessionAnalysers)

  private val runtimeTreeAnalysis: Map<MLUnit<*>, MLUnitRuntimeAnalysis<*>> = mlTask.runtimeTreeAnalysers.mapValues { (unit, analysers) ->
    MLUnitRuntimeAnalysis(unit, analysers)
  }

  /**
   * Without a custom id, a random Long is drawn, and nothing checks it against other sessions'
   * ids.
   */
  val info = MLSessionInfo(
    platform,
    computationMomentsSubscriptions,
    mlTask,
    mlTask.mlModelProvider,
    mlTask.ignoredFeatures,
    customSessionId ?: Random.nextLong(),
    taskExecutor,
  )

  private val sessionBroadcast = MLSessionBroadcast(
    info,
    mlTask.id,
    mlTask.suspendableTaskAnalysers,
    mlTask.suspendableTreeAnalysers,
    runtimeSessionAnalysis,
    runtimeTreeAnalysis,
  )

  /**
   * Property initializers run in declaration order, so this block must stay below info and
   * sessionBroadcast, which it uses.
   */
  init {
    sessionBroadcast.broadcastSessionStarted(info)
  }

  fun writeRuntimeSessionAnalysis(event: EventPair<*>) {
    runtimeSessionAnalysis.writeField(event)
  }

  fun <I : Any> writeRuntimeTreeAnalysis(
    unit: MLUnit<I>,
    produceFields: (List<MLTree<*, *>>, I) -> List<EventPair<*>>,
  ) {
    // The cast holds because each key of runtimeTreeAnalysis is paired with an analysis built for
    // that same unit. getValue throws NoSuchElementException for a unit without runtime tree
    // analysers.
    @Suppress("UNCHECKED_CAST")
    val unitAnalysis = runtimeTreeAnalysis.getValue(unit) as MLUnitRuntimeAnalysis<I>
    unitAnalysis.writeAnalysis(produceFields)
  }

  fun <I : Any> writeRuntimeSubtreeAnalysis(
    unit: MLUnit<I>,
    subtreeRootBuilder: MLTreeBuilder<M, P>,
    produceFields: (List<MLTree<*, *>>, I) -> EventPair<*>,
  ) {
    // The last upper node serves as the subtree root. A builder with no upper nodes makes the
    // analysis apply to every path.
    val subtreeRoot = subtreeRootBuilder.upperNodes.lastOrNull()
    if (subtreeRoot != null) {
      writeRuntimeTreeAnalysis(unit) { pathToRoot, instance ->
        if (pathToRoot.contains(subtreeRoot)) {
          listOf(produceFields(pathToRoot, instance))
        } else emptyList()
      }
    } else {
      writeRuntimeTreeAnalysis(unit) { pathToRoot, instance -> listOf(produceFields(pathToRoot, instance)) }
    }
  }

  fun <I : Any> writeRuntimeTreeAnalysis(
    unit: MLUnit<I>,
    produceFields: (I) -> EventPair<*>,
  ) {
    writeRuntimeTreeAnalysis(unit) { _, instance -> listOf(produceFields(instance)) }
  }

  /**
   * Allowed once per session. A second call, or a call after finish, throws
   * IllegalArgumentException.
   */
  fun getRootBuilder(): MLTreeTopNodeBuilder<M, P> {
    require(state == SessionState.NOT_STARTED) { "ML task ${info.mlTask}'s session state is $state, can't get another root builder" }
    state = SessionState.STARTED

    // A single-level task gets a solitary builder. Both builders hand the finished top node back
    // through the callback for finish to broadcast.
    return if (info.mlTask.levels.size == 1) {
      MLSolitaryNodeBuilder(this, sessionBroadcast) { mlTreeTopNode = it }
    } else MLTreeRootBuilder(this, sessionBroadcast) { mlTreeTopNode = it }
  }

  /**
   * Builds a tree topnode, which has no subtrees, i.e. an implicit bottomnode.
   * @see buildRoot
   *
   * @return an object [SolitaryNodeCallConfigurator] for building subtree unit calls and finishing the tree
   */
  fun buildSolitaryNode(
    rootUnits: MLUnitsMap,
    rootContext: Any? = null,
  ): SolitaryNodeCallConfigurator<FeaturesComputationConfigurator<P>, FeaturesComputationConfigurator<Unit>> {
    return getRootBuilder().buildSolitaryNode(rootUnits, rootContext)
  }

  /**
   * Builds a tree topnode, which has no subtrees, i.e. an implicit bottomnode.
   * @see buildRoot
   *
   * @return an object [SolitaryNodeCallConfigurator] for building subtree unit calls and finishing the tree
   */
  fun buildSolitaryNode(
    vararg rootUnits: MLUnitInstance<*>,
  ): SolitaryNodeCallConfigurator<FeaturesComputationConfigurator<P>, FeaturesComputationConfigurator<Unit>> {
    return buildSolitaryNode(unitsMapOf(*rootUnits))
  }

  /**
   * Builds the first call to a unit, which is a tree topnode, or in terms of levels, a root call.
   * @see buildSolitaryNode
   *
   * @return an object [MLTreeMiddleNodeBuilder] for building subtree unit calls
   */
  fun buildRoot(
    rootUnits: MLUnitsMap,
    rootContext: Any? = null,
  ): FeaturesComputationConfigurator<MLTreeMiddleNodeBuilder<M, P>> {
    return getRootBuilder().buildRoot(rootUnits, rootContext)
  }

  /**
   * Builds the first call to a unit, which is a tree topnode, or in terms of levels, a root call.
   * @see buildSolitaryNode
   *
   * @return an object [MLTreeMiddleNodeBuilder] for building subtree unit calls
   */
  fun buildRoot(
    vararg rootUnits: MLUnitInstance<*>,
  ): FeaturesComputationConfigurator<MLTreeMiddleNodeBuilder<M, P>> {
    return buildRoot(unitsMapOf(*rootUnits))
  }

  /**
   * Stays null until a builder completes the tree, and finish then broadcasts null.
   */
  private var mlTreeTopNode: MLTree.ATopNode<M, P>? = null

  /**
   * Finishing without ever building a tree is allowed. Only a second finish throws.
   */
  fun finish() {
    require(state != SessionState.FINISHED) { "ML session of ${info.mlTask} has already been finished" }
    sessionBroadcast.broadcastSessionFinished(mlTreeTopNode)
    // Set after the broadcast, so if broadcasting throws, the state stays unchanged.
    state = SessionState.FINISHED
  }

  private enum class SessionState {
    NOT_STARTED, STARTED, FINISHED
  }
}
