/*
 * Wraps a CatBoost classifier so that each row, or each row of a batch, yields per-class logits
 * and probabilities keyed by class name. Class names are read once from the model's "class_params"
 * metadata. predict and predictBatch both run the model, check the output shape against the class
 * count, and then pass each object index to classesProbabilities. Binary and multiclass outputs
 * are told apart only by whether exactly two classes are known.
 */
package com.jetbrains.ml.tools.model.catboost.decisionFunction

import ai.catboost.CatBoostModel
import ai.catboost.CatBoostPredictions
import com.jetbrains.ml.tools.model.catboost.CatBoostRow
import com.jetbrains.ml.tools.model.catboost.CatBoostRows
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostClassesProbabilities
import com.jetbrains.ml.tools.model.catboost.prediction.sigmoid
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.exp

class CatBoostClassifierDecisionFunction(private val model: CatBoostModel) : ClassifierDecisionFunction {
  override val predictedClasses: List<String>

  init {
    val metadata = model.metadata
    // getValue throws if the metadata has no "class_params" entry, so a model without it fails at
    // construction rather than at prediction.
    val classParams = Json.decodeFromString<JsonObject>(metadata.getValue("class_params"))
    // The order of class_names decides which logit column is paired with which class, both here
    // and in the binary case.
    predictedClasses = classParams.getValue("class_names").jsonArray.map { it.jsonPrimitive.content }
  }

  override fun predict(row: CatBoostRow): CatBoostClassesProbabilities {
    val prediction = checkNotNull(
      model.predict(row.numerical, row.categorical, row.text, row.embeddings)
    )
    // Fewer than two classes fails here; with two classes the model gives one column, with three
    // it must give three.
    check(predictedClasses.size > 1)
    if (predictedClasses.size == 2) {
      check(prediction.predictionDimension == 1)
    } else {
      check(prediction.predictionDimension == predictedClasses.size)
    }
    // A single row must produce exactly one object; the failure message carries the actual count.
    check(prediction.objectCount == 1) { prediction.objectCount.toString() }
    return classesProbabilities(prediction, 0)
  }

  override fun predictBatch(rows: CatBoostRows): List<CatBoostClassesProbabilities> {
    val prediction = checkNotNull(
      model.predict(rows.numerical, rows.categorical, rows.text, rows.embeddings)
    )
    check(predictedClasses.size > 1)
    if (predictedClasses.size == 2) {
      check(prediction.predictionDimension == 1)
    } else {
      check(prediction.predictionDimension == predictedClasses.size)
    }
    // The batch size is taken from the numerical rows, and results come back in row order, one per
    // index.
    check(prediction.objectCount == rows.numerical.size) { prediction.objectCount.toString() }
    return rows.numerical.indices.map { i -> classesProbabilities(prediction, i) }
  }

  /**
   * Binary models output a single logit for the second class. The order follows predictedClasses,
   * so the first class gets 1 - p and the opposite logit; a logit of 0 gives [0.5, 0.5].
   */
  private fun classesProbabilities(prediction: CatBoostPredictions, i: Int): CatBoostClassesProbabilities {
    val binary = predictedClasses.size == 2
    val logits = if (binary) listOf(-prediction[i, 0], prediction[i, 0]) else prediction.copyObjectPredictions(i).toList()
    // For multiclass, logits [0, ln 3] give probabilities [0.25, 0.75].
    val probabilities = if (binary) prediction[i, 0].sigmoid().let { listOf(1 - it, it) } else softmax(logits.toDoubleArray())
    return CatBoostClassesProbabilities(predictedClasses.zip(logits).toMap(), predictedClasses.zip(probabilities).toMap())
  }

  private fun softmax(values: DoubleArray): List<Double> {
    val exps = values.map { exp(it) }
    val sumExps = exps.sum()
    return exps.map { it / sumExps }
  }
}
