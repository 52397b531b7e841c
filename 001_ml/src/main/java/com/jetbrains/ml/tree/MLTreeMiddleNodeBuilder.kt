/*
 * Provides a node of a multi-level ML tree that either builds a child node or ends the tree with a
 * prediction or a log-only pass, depending on its depth. Each public entry point first checks the
 * depth against the task's levels. It then checks that the given units equal the set expected at
 * this depth, and builds a FeatureGetter. It returns a configurator, so the caller chooses between
 * suspending feature computation and precomputed features. Only then are features produced and
 * passed, with the context, to the abstract buildChildren, predict or onlyLog hooks.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.feature.FeatureFilter
import com.jetbrains.ml.feature.computation.FeatureGetter
import com.jetbrains.ml.feature.computation.MLTreeLevelFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.unit.MLUnitsMap

/**
 * Middle node of an ML tree that uses the model [M] producing predictions of type [P].
 *
 * The context object passed to the node is handed only to this node's own inference.
 */
abstract class MLTreeMiddleNodeBuilder<M: MLModel<out P>, P>(
  sessionInfo: MLSessionInfo<M, P>,
  upperNodes: List<MLTree<M, P>>,
  internal val mlModel: M
): MLTreeBuilder<M, P>(sessionInfo, upperNodes) {
  /**
   * Builds a child node for the units of the next level of the ML task.
   *
   * The passed [units] must match the units expected on this node's level.
   */
  fun buildChild(units: MLUnitsMap, context: Any? = null) : FeaturesComputationConfigurator<MLTreeMiddleNodeBuilder<M, P>> {
    // Depth is checked before the units, so on the lowest level the caller gets the "call predict
    // or onlyLog" error rather than a unit mismatch.
    this.requireCanBuildChild()
    units.units.validate()

    val featureGetter = createFeatureGetter(units)
    // Nothing is computed yet; features are produced only when one of the two configurator methods
    // runs, and each call recomputes them from the same getter.
    return object : FeaturesComputationConfigurator<MLTreeMiddleNodeBuilder<M, P>> {
      override suspend fun computingFeatures(computeFeatures: suspend FeatureGetter.() -> MLTreeLevelFeatures): MLTreeMiddleNodeBuilder<M, P> {
        val features = featureGetter.computeFeatures()
        // The context reaches only this node's buildChildren hook and is not passed on to the
        // child by this code.
        return this@MLTreeMiddleNodeBuilder.buildChildren(features, context)
      }

      override fun withPrecomputedFeatures(takeFeatures: FeatureGetter.() -> MLTreeLevelFeatures): MLTreeMiddleNodeBuilder<M, P> {
        val features = featureGetter.takeFeatures()
        return this@MLTreeMiddleNodeBuilder.buildChildren(features, context)
      }
    }
  }

  /**
   * Same as [MLTreeMiddleNodeBuilder.buildChild].
   */
  fun buildChild(vararg units: MLUnitInstance<*>) = buildChild(MLUnitsMap.of(*units))

  /**
   * Makes prediction with specified model across requested units
   */
  fun predict(units: MLUnitsMap, context: Any? = null) : FeaturesComputationConfigurator<P> {
    // The mirror check of buildChild: predict is allowed only when this node sits on the task's
    // last level.
    this.requireLowestLevel()
    units.units.validate()

    val featureGetter = this.createFeatureGetter(units)
    return object : FeaturesComputationConfigurator<P> {
      override suspend fun computingFeatures(computeFeatures: suspend FeatureGetter.() -> MLTreeLevelFeatures): P {
        val features = featureGetter.computeFeatures()
        return this@MLTreeMiddleNodeBuilder.predict(features, context)
      }

      override fun withPrecomputedFeatures(takeFeatures: FeatureGetter.() -> MLTreeLevelFeatures): P {
        val features = featureGetter.takeFeatures()
        return this@MLTreeMiddleNodeBuilder.predict(features, context)
      }

    }
  }

  /**
   * Same as [MLTreeMiddleNodeBuilder.predict].
   */
  fun predict(vararg units: MLUnitInstance<*>) = predict(MLUnitsMap.of(*units))

  protected abstract fun buildChildren(nodeFeatures: MLTreeLevelFeatures, nodeContext: Any?): MLTreeMiddleNodeBuilder<M, P>
  protected abstract fun predict(leafFeatures: MLTreeLevelFeatures, leafContext: Any?): P

  /**
   * Follows the same steps as predict, but the hook returns Unit, so nothing is handed back to the
   * caller.
   */
  fun onlyLog(units: MLUnitsMap, context: Any? = null) : FeaturesComputationConfigurator<Unit> {
    this.requireLowestLevel()
    units.units.validate()

    val featureGetter = this.createFeatureGetter(units)
    return object : FeaturesComputationConfigurator<Unit> {
      override suspend fun computingFeatures(computeFeatures: suspend FeatureGetter.() -> MLTreeLevelFeatures) {
        val features = featureGetter.computeFeatures()
        this@MLTreeMiddleNodeBuilder.onlyLog(features, context)
      }

      override fun withPrecomputedFeatures(takeFeatures: FeatureGetter.() -> MLTreeLevelFeatures) {
        val features = featureGetter.takeFeatures()
        this@MLTreeMiddleNodeBuilder.onlyLog(features, context)
      }

    }
  }

  fun onlyLog(vararg units: MLUnitInstance<*>) = this.onlyLog(MLUnitsMap.of(*units))

  protected abstract fun onlyLog(leafFeatures: MLTreeLevelFeatures, leafContext: Any?)

  protected fun requireLowestLevel() {
    // Depth counts this node plus its upper nodes; with 3 levels and 1 upper node, 2 < 3, so it
    // throws.
    if (upperNodes.size + 1 < sessionInfo.mlTask.levels.size) {
      this.throwNotLowestLevel()
    }  // else do nothing
  }

  protected fun requireCanBuildChild() {
    // ["this", upper1, upper2].size = 3
    if (upperNodes.size + 1 == sessionInfo.mlTask.levels.size) {
      throwCantBuildChild()
    } // else do nothing
  }

  protected inline fun throwNotLowestLevel(): Nothing = throw Exception("""
        Impossible to make a prediction (or only log) on this level of your ML task, as it is not the lowest level.
        The node's depth is ${this.prevNodeDepth + 1} out of ${sessionInfo.mlTask.levels.size}.
  
        !!! Solution: call 'buildChild' first
  
      """.trimIndent()
  )

  /**
   * IllegalAccessError is an Error, not an Exception, so a catch of Exception will not intercept
   * it.
   */
  protected inline fun throwCantBuildChild(): Nothing = throw IllegalAccessError("Impossible to build a children on this level of your ML task, as it the lowest level.\n\n!!! Solution: call 'onlyLog' or 'predict' first\n")

  /**
   * Creates a feature getter for the given [nodeUnits].
   */
  private fun createFeatureGetter(nodeUnits: MLUnitsMap): FeatureGetter {
    val mlModelFeatures = mlModel.knownFeatures
    // A feature passes only if the model knows it and the session does not ignore it.
    val featureFilters = FeatureFilter.and(mlModelFeatures, FeatureFilter.not(sessionInfo.ignoredFeatures))
    return FeatureGetter(
      sessionInfo.platform,
      nodeUnits,
      this.getNextLevelUnitsSights(nodeUnits),
      featureFilters,
      sessionInfo.computationMomentsSubscriptions,
      sessionInfo.mlTask.taskExecutor
    )
  }

  private fun Set<MLUnit<*>>.validate() {
    // The level index equals the number of upper nodes, so a node with no upper nodes is checked
    // against levels[0].
    val expected = sessionInfo.mlTask.levels[this@MLTreeMiddleNodeBuilder.upperNodes.size]
    // Set equality ignores order but requires exactly the same units: missing or extra units throw
    // IllegalArgumentException.
    require(this == expected) {
      """
        Invalid ML units passed while building ${sessionInfo.mlTask.id}'s ML tree node on depth ${upperNodes.size}

          Expected: $expected
          Actual:   ${this}

      """.trimIndent()
    }
  }
}
