/*
 * Adapts a Regressor to the MLModel API. Features are compiled into columns by the ColumnsCompiler
 * and then passed with the parameters to the decision function. This works for one row, or for a
 * shared context combined with many items.
 */
package com.jetbrains.ml.tools.model

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.model.MLModel

class RegressionModel(
  private val columnsCompiler: ColumnsCompiler,
  private val decisionFunction: Regressor
) : MLModel<Double> {
  /**
   * Built once, from the feature names the compiler accepts.
   */
  val knownFeatures: FeatureFilter = FeatureFilter.ofNames(columnsCompiler.knownFeatures)

  override fun predict(features: List<Feature>, parameters: Map<String, Any>): Double {
    val row = columnsCompiler.compileRow(features)
    return decisionFunction.predict(row, parameters)
  }

  fun predictBatch(
    contextFeatures: List<Feature>,
    itemFeatures: List<List<Feature>>,
    parameters: Map<String, Any>
  ): List<Double> {
    val rows = columnsCompiler.compileRows(contextFeatures, itemFeatures)
    return decisionFunction.predictBatch(rows, parameters)
  }
}
