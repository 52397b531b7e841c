/*
 * Adapts a Classifier to MLModel: features are compiled into DatasetColumns by the ColumnsCompiler
 * and then passed to the decision function, whose ClassesProbabilities are returned unchanged;
 * predictClass reduces that result to one label.
 */
package com.jetbrains.ml.tools.model

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.model.MLModel

// Also can be called a classifying model, or a classifier
open class ClassifierModel(
  private val columnsCompiler: ColumnsCompiler,
  private val decisionFunction: Classifier,
) : MLModel<ClassesProbabilities> {

  // TODO: refactor to return Probabilities class
  // TODO: enable OutcomeFeature.underlyingType
  val predictedClasses = decisionFunction.predictedClasses

  /**
   * The filter is built from the compiler's feature names.
   */
  override val knownFeatures = FeatureFilter.ofNames(columnsCompiler.knownFeatures)

  override fun predict(features: List<Feature>, parameters: Map<String, Any>): ClassesProbabilities {
    val columns = columnsCompiler.compileRow(features)
    return decisionFunction.predict(columns, parameters)
  }

  override fun predictBatch(
    contextFeatures: List<Feature>,
    itemFeatures: List<List<Feature>>,
    parameters: Map<String, Any>,
  ): List<ClassesProbabilities> {
    // All item rows are compiled in one call and predicted together as a batch.
    val columns = columnsCompiler.compileRows(contextFeatures, itemFeatures)
    return decisionFunction.predictBatch(columns, parameters)
  }

  /**
   * maxBy throws on an empty probability map; among tied top probabilities, the first in map
   * iteration order wins.
   */
  fun predictClass(features: List<Feature>, parameters: Map<String, Any> = emptyMap()): String =
    predict(features, parameters).probas.maxBy { it.value }.key
}
