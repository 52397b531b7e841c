package com.jetbrains.ml.tools.model

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.tools.data.DataFrame

abstract class MLModel<P : Any> {
  /**
   * This keeps the prediction class at runtime, because P is erased.
   */
  abstract val predictedType: Class<out P>

  /**
   * Get list of input features that model accepts
   */
  abstract val inputFeatures: FeatureSet

  /**
   * Perform a single prediction for the given features.
   *
   * Validates input via [validateRow] before delegating to [predictWithInputFeatures].
   */
  fun predict(features: Collection<Feature>): P {
    // Rows that fail validation throw IllegalArgumentException here, so implementations never see
    // them.
    validateRow(features)
    return predictWithInputFeatures(features)
  }

  /**
   * Model-specific single prediction implementation.
   * Input is guaranteed to have passed validation.
   */
  protected abstract fun predictWithInputFeatures(features: Collection<Feature>): P

  /**
   * Perform batch prediction with shared context features and varying item features.
   *
   * Validates each row via [validateRow] before delegating to [predictBatchWithInputFeatures].
   */
  fun predictBatch(contextFeatures: Collection<Feature>, itemFeatures: List<Collection<Feature>>): List<P> {
    // Every row is checked before any prediction runs, so one bad row fails the whole batch. With
    // no rows, nothing is validated, yet the implementation is still called.
    itemFeatures.forEachIndexed { rowI, itemFeatures ->
      try {
        // Context and item features are checked together, so a name present in both counts as
        // duplicated.
        validateRow(contextFeatures + itemFeatures)
      }
      catch (e: Throwable) {
        // This wraps the error with the row index and keeps the original as the cause.
        throw Exception("Batch row #$rowI is not valid", e)
      }
    }
    return predictBatchWithInputFeatures(contextFeatures, itemFeatures)
  }

  /**
   * Model-specific batch prediction implementation.
   * Input is guaranteed to have passed validation.
   */
  protected abstract fun predictBatchWithInputFeatures(
    contextFeatures: Collection<Feature>,
    itemFeatures: List<Collection<Feature>>
  ): List<P>

  private fun validateRow(features: Collection<Feature>) {
    val missingFeatures = inputFeatures.selectMissingFeatures(features)
    val redundantFeatures = inputFeatures.selectFeaturesNotFromThis(features)
    // Duplicates are found by name alone, even when their values differ.
    val duplicatedFeatureNames = features.groupBy { it.name }.filter { it.value.size > 1 }
    if (missingFeatures.isNotEmpty() || redundantFeatures.isNotEmpty() || duplicatedFeatureNames.isNotEmpty()) {
      val infos = buildList {
        if (missingFeatures.isNotEmpty()) add("Missing: $missingFeatures")
        if (redundantFeatures.isNotEmpty()) add("Redundant: $redundantFeatures")
        if (duplicatedFeatureNames.isNotEmpty()) add("Duplicated: $duplicatedFeatureNames")
      }
      throw IllegalArgumentException(
        "ML model $this has received inconsistent feature set:\n" + infos.joinToString("\n") { "- $it" } + "\n"
      )
    }
  }

  fun <T> predictBatch(contextFeatures: Collection<Feature>, itemFeatures: Map<T, Collection<Feature>>): Map<T, P> {
    // The entries are fixed into a list once, so the batch order and the zip back to keys use the
    // same order.
    val itemFeaturesOrder = itemFeatures.entries.toList()
    val predictions = predictBatch(contextFeatures, itemFeaturesOrder.map { it.value })
    return itemFeaturesOrder.zip(predictions).associate { (entry, prediction) ->
      entry.key to prediction
    }
  }

  /**
   * Build a DataFrame from a collection of predictions of this model.
   * The DataFrame should contain appropriate columns and primary keys for the corresponding context.
   * If the model can predict independently only individual predictions, this method just needs to throw an error.
   * @throws NotImplementedError if the model does not support this operation
   */
  open fun buildPredictionsDataFrame(predictions: Collection<MLPredictionResult>): DataFrame {
    // This default throws; a model must override it to support this.
    throw NotImplementedError("Serialization to DataFrame for $this is not implemented")
  }
}
