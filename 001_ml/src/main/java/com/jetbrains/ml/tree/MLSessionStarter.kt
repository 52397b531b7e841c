package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.feature.FeatureFilter
import com.jetbrains.ml.feature.computation.FeatureGetter
import com.jetbrains.ml.feature.computation.MLTreeLevelFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.task.MLTask
import com.jetbrains.ml.unit.MLUnitsMap

/**
 * ## ML Sessions
 * An ML session is started at its root level by [completeMLSession] or [startMLSession]. The returned
 * configurator is finished with its suspending function [FeaturesComputationConfigurator.computingFeatures] or its
 * non-suspending analog [FeaturesComputationConfigurator.withPrecomputedFeatures]. One of these functions gives a result of one of two kinds:
 *
 * - If the ML task has just one level of ML units, then [completeMLSession] gives a prediction or logging configurator.
 * - Otherwise, [startMLSession] gives a builder of the ML session's next level together with a finisher.
 */
sealed class MLSessionStarter<M : MLModel<P>, P : Any> private constructor(
  sessionInfo: MLSessionInfo<M, P>,
) : MLTreeBuilder<M, P>(sessionInfo, emptyList()) {
  fun completeMLSession(
    rootUnits: MLUnitsMap,
    rootContext: Any? = null,
  ): FeaturesComputationConfigurator<SolitaryNodeCallConfigurator<P>> {
    // This check and the one in startMLSession are mutually exclusive, so each task has exactly
    // one valid entry point.
    require(sessionInfo.mlTask.levels.size == 1) {
      """
        An ML session can be completed in just one call if an only if it has only one level of ML units
        in '${MLTask::class.java}.units'.
  
        !!! Solution: call 'startSession' instead
  
      """.trimIndent()
    }

    // Validate before building the feature getter, because that step already asks the model
    // provider for a model using these units.
    rootUnits.units.validate()

    val rootFeatureGetter = createFeatureGetter(rootUnits, rootContext)

    return object : FeaturesComputationConfigurator<SolitaryNodeCallConfigurator<P>> {
      override suspend fun computingFeatures(computeFeatures: suspend FeatureGetter.() -> MLTreeLevelFeatures): SolitaryNodeCallConfigurator<P> {
        // Root features are computed once, when the configurator is finished; the returned
        // configurator does not compute them again.
        val rootFeatures = rootFeatureGetter.computeFeatures()

        return object : SolitaryNodeCallConfigurator<P> {
          // Prediction and logging both reuse the same root features and context, so whichever is
          // chosen sees identical inputs.
          override fun ofPrediction(): P = predictSession(rootFeatures, rootContext)

          override fun ofOnlyLogging() = logSession(rootFeatures, rootContext)
        }
      }

      override fun withPrecomputedFeatures(takeFeatures: FeatureGetter.() -> MLTreeLevelFeatures): SolitaryNodeCallConfigurator<P> {
        val rootFeatures = rootFeatureGetter.takeFeatures()

        return object : SolitaryNodeCallConfigurator<P> {
          override fun ofPrediction(): P = predictSession(rootFeatures, rootContext)

          override fun ofOnlyLogging() = logSession(rootFeatures, rootContext)
        }
      }
    }
  }

  fun startMLSession(
    rootUnits: MLUnitsMap,
    rootContext: Any? = null,
  ): FeaturesComputationConfigurator<Pair<MLTreeMiddleNodeBuilder<M, P>, MLTreeRootBuilder.Finisher>> {
    // A task with no levels fails both this check and the one in completeMLSession.
    require(sessionInfo.mlTask.levels.size > 1) {
      """
        An ML session with just one level of ML units in '${MLTask::class.java}.units' can be
        completed with just one call.
  
        !!! Solution: call 'completeMLSession' instead
  
      """.trimIndent()
    }

    rootUnits.units.validate()
    val rootFeatureGetter = createFeatureGetter(rootUnits, rootContext)

    return object : FeaturesComputationConfigurator<Pair<MLTreeMiddleNodeBuilder<M, P>, MLTreeRootBuilder.Finisher>> {
      override suspend fun computingFeatures(
        computeFeatures: suspend FeatureGetter.() -> MLTreeLevelFeatures,
      ): Pair<MLTreeMiddleNodeBuilder<M, P>, MLTreeRootBuilder.Finisher> {
        val rootFeatures = rootFeatureGetter.computeFeatures()
        return startSession(rootFeatures, rootContext)
      }

      override fun withPrecomputedFeatures(
        takeFeatures: FeatureGetter.() -> MLTreeLevelFeatures,
      ): Pair<MLTreeMiddleNodeBuilder<M, P>, MLTreeRootBuilder.Finisher> {
        val rootFeatures = rootFeatureGetter.takeFeatures()
        return startSession(rootFeatures, rootContext)
      }
    }
  }

  /**
   * Starts an ML session from the given root [MLUnitInstance]s, without a root context.
   */
  fun startMLSession(vararg rootUnits: MLUnitInstance<*>) =
    startMLSession(MLUnitsMap.of(*rootUnits), null)

  // Implementation:

  /**
   * Starts a multi-level ML session from its root features.
   */
  protected abstract fun startSession(
    rootFeatures: MLTreeLevelFeatures,
    rootContext: Any?,
  ): Pair<MLTreeMiddleNodeBuilder<M, P>, MLTreeRootBuilder.Finisher>

  /**
   * Computes the prediction of a single-level ML session.
   */
  protected abstract fun predictSession(rootFeatures: MLTreeLevelFeatures, rootContext: Any?): P

  /**
   * Logs a single-level ML session's root features without a prediction.
   */
  protected abstract fun logSession(rootFeatures: MLTreeLevelFeatures, rootContext: Any?)

  private fun Set<MLUnit<*>>.validate() {
    val expectedLevel = sessionInfo.mlTask.levels.first()
    // Set equality ignores order but requires an exact match, so both a missing and an extra unit
    // are rejected.
    require(this == expectedLevel) {
      """
        Invalid ML units passed while building ${sessionInfo.mlTask.id}'s ML tree root
          Expected: $expectedLevel
          Actual:   $this
      """.trimIndent()
    }
  }

  private fun createFeatureGetter(session: MLUnitsMap, context: Any?): FeatureGetter {
    // The model is provided once per session start, and only the features it knows are computed at
    // the root.
    val supportedFeatures = sessionInfo.mlModelProvider.provideModel(sessionInfo, session, context).knownFeatures
    // A feature is computed only if the model knows it and it is not in the ignored set, so
    // ignoring a feature wins over the model supporting it.
    val featureFilter = FeatureFilter.and(
      supportedFeatures, FeatureFilter.not(sessionInfo.ignoredFeatures)
    )
    // The getter is told which units the next level exposes, so root features can refer to them.
    return FeatureGetter(
      sessionInfo.platform,
      rootMLUnits = session,
      nextLevelSights = getNextLevelUnitsSights(session),
      featureFilter,
      sessionInfo.computationMomentsSubscriptions,
    )
  }
}
