package com.jetbrains.ml.task

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.analysis.MLTaskAnalyserTyped
import com.jetbrains.ml.analysis.MLTreeAnalyserTyped
import com.jetbrains.ml.feature.FeatureDeclaration
import com.jetbrains.ml.feature.FeatureFilter
import com.jetbrains.ml.feature.ObsoleteFeatureProvider
import com.jetbrains.ml.feature.computation.FeaturesComputationMoment
import com.jetbrains.ml.logs.MLSessionLoggerProvider
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.model.MLModelProvider
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor
import com.jetbrains.ml.tree.MLTreeTopNodeBuilder

class MLTask<M: MLModel<P>, P : Any>(
  val id: String,
  val levels: List<Set<MLUnit<*>>>,
  val mlLoggerProvider: MLSessionLoggerProvider<P>,
  val mlModelProvider: MLModelProvider<M, P>,
  internal val ignoredFeatures: Map<MLUnit<*>, FeatureFilter>,
  featuresComputationMoments: Collection<FeaturesComputationMoment<*>>,
  internal val mlTaskAnalysers: Collection<MLTaskAnalyserTyped<M, P>>,
  internal val mlTreeAnalysers: Collection<MLTreeAnalyserTyped<M, P>>,
  internal val platform: MLApiPlatform,
  val unitsSights: Map<MLUnit<*>, Set<MLUnit<*>>>,
  internal val taskExecutor: MLApiTaskExecutor
) {
  private var mlModelProviderPrepared = false
  private val computationManager: BackgroundFeatureComputationManager<M, P> =
    BackgroundFeatureComputationManager(featuresComputationMoments, platform, id)

  /**
   * Check if the MLTask is active, i.e., some session can be created.
   */
  fun isActive() = computationManager.isReady()

  /**
   * Start an MLSession for this MLTask.
   */
  fun startMLSession(customSessionId: Long? = null): MLSession<M, P> {
    // Subscriptions are taken when the session starts, so each session sees the computations
    // available at that moment.
    val computationMomentsSubscriptions = computationManager.getComputationsSubscriptions()
    return MLSession(this, customSessionId, computationMomentsSubscriptions, platform)
  }

  /**
   * Start an MLSession for this MLTask, build the MLTree, and finish the MLSession.
   */
  fun <T> mlSession(customSessionId: Long? = null, rootBuilder: MLTreeTopNodeBuilder<M, P>.() -> T): T {
    val session = startMLSession(customSessionId)
    val result = session.rootBuilder()
    // Not reached if rootBuilder throws, so the session is then left unfinished.
    session.finish()
    return result
  }

  /**
   * Prepare the model provider once and activate the background feature computations.
   */
  fun activate() {
    // The flag is set before prepare runs, so a prepare that throws is not retried by a later
    // activate.
    if (!this.mlModelProviderPrepared) {
      this.mlModelProviderPrepared = true
      mlModelProvider.prepare()
    }
    // Runs on every call, unlike prepare, which runs at most once per task instance.
    computationManager.activate(this)
  }

  /**
   * Make sure the background feature computations are active; see [activate].
   */
  fun ensureActive() {
    computationManager.ensureActive(this)
  }

  /**
   * Deactivate the background feature computations started by [activate].
   */
  fun deactivate() {
    computationManager.deactivate()
  }

  /**
   * Build the feature declarations of every level, grouped by unit.
   */
  internal fun buildFeaturesDeclaration(): List<Map<MLUnit<*>, List<FeatureDeclaration<*>>>> {
    // The result keeps the order of levels: element i holds the declarations of levels[i].
    return this.levels.map { buildLevelUnitsSchema(it) }
  }

  private fun buildLevelUnitsSchema(levelUnits: Set<MLUnit<*>>): Map<MLUnit<*>, List<FeatureDeclaration<*>>> {
    // Every unit of the level must have an entry in the returned map, or getValue throws
    // NoSuchElementException.
    val featureProviders = MLApiPlatform.getFeatureProvidersOfLevelUnits(platform, levelUnits)
    return levelUnits.associateWith { unit ->
      val providers = featureProviders.getValue(unit)
      // An obsolete provider contributes only its partial declarations instead of its full list;
      // the lists of all providers of a unit are concatenated in provider order.
      providers.flatMap { provider ->
        (provider as? ObsoleteFeatureProvider)?.getPartialFeaturesDeclaration() ?: provider.getFeatureDeclarations()
      }
    }
  }
}
