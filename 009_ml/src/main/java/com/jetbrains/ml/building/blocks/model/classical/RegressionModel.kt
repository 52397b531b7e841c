/*
 * Wraps a Regressor as an MLModel: the columns compiler turns feature maps into rows, which the
 * regressor then scores as Double predictions.
 */
package com.jetbrains.ml.building.blocks.model.classical

import com.jetbrains.ml.building.blocks.model.MLModel
import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.Feature
import com.jetbrains.ml.features.api.feature.FeatureFilterMap

class RegressionModel(
  private val columnsCompiler: ColumnsCompiler,
  private val decisionFunction: Regressor
) : MLModel<Double> {
  /**
   * Computed once at construction as a fixed set from the compiler's known features.
   */
  override val knownFeatures: FeatureFilterMap = FeatureFilterMap.ofFixedSet(columnsCompiler.knownFeatures)

  override fun predict(features: Map<MLUnit<*>, List<Feature>>, parameters: Map<String, Any>): Double {
    val featureRow = columnsCompiler.compileRow(features)
    return decisionFunction.predict(featureRow, parameters)
  }

  override fun predictBatch(
    contextFeatures: Map<MLUnit<*>, List<Feature>>,
    itemFeatures: List<Map<MLUnit<*>, List<Feature>>>,
    parameters: Map<String, Any>
  ): List<Double> {
    // Shared context features are compiled together with every item's features, and parameters go
    // to the regressor unchanged.
    val featureCols = columnsCompiler.compileRows(contextFeatures, itemFeatures)
    return decisionFunction.predictBatch(featureCols, parameters)
  }
}
