package com.jetbrains.ml.api.model

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureFilter

/**
 * A representation of a Machine Learning model.
 *
 * @param S A returning type of a trained model
 */
interface MLModel<out S> {
  /**
   * A feature mask that tells which features are used by this model.
   * This should be used to optimize the feature calculation.
   * If any used feature is not included in this mask, it's an error.
   */
  val knownFeatures: FeatureFilter

  /**
   * Returns a prediction output for a given feature vector.
   *
   * @param features A feature vector query
   * @param parameters Additional parameters of prediction.
   * The parameters should not affect the model training, but should make an impact on classification
   */
  fun predict(features: List<Feature>, parameters: Map<String, Any> = emptyMap()): S

  /**
   * Returns predictions output for given feature vectors.
   *
   * @param contextFeatures Feature vector representing the context (e.g. characteristics of current file or project)
   * @param itemFeatures Feature vectors representing items to rank (e.g. completion candidates or analysis inspections)
   * @param parameters Additional parameters of prediction.
   * @return List of predictions corresponding to the order of [itemFeatures].
   * The parameters should not affect the model training, but should make an impact on classification.
   */
  fun predictBatch(
    contextFeatures: List<Feature>,
    itemFeatures: List<List<Feature>>,
    parameters: Map<String, Any> = emptyMap()
  ): List<S>

  /**
   * Keys are paired with predictions by position in the list passed to the list-based
   * predictBatch.
   */
  fun <T : Any> predictBatch(
    contextFeatures: List<Feature>,
    itemFeatures: Map<T, List<Feature>>,
    parameters: Map<String, Any> = emptyMap()
  ): Map<T, S> {
    // Entries are copied once so that the values sent for prediction and the keys matched
    // afterwards follow the same order.
    val itemFeaturesOrder = itemFeatures.entries.toList()
    val predictions = predictBatch(
      contextFeatures,
      itemFeaturesOrder.map { it.value },
      parameters
    )
    // zip stops at the shorter list: keys a, b, c with predictions [p1, p2] yield {a=p1, b=p2},
    // and c is left out.
    return itemFeaturesOrder.zip(predictions).associate { (key, prediction) ->
      key.key to prediction
    }
  }
}
