package com.jetbrains.ml.tools.model.catboost

import ai.catboost.CatBoostModel
import ai.catboost.CatBoostPredictions
import com.jetbrains.ml.tools.model.ClassesProbabilities
import com.jetbrains.ml.tools.model.Classifier
import com.jetbrains.ml.tools.model.DatasetColumns
import com.jetbrains.ml.tools.model.createClassesProbabilities
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.E
import kotlin.math.exp
import kotlin.math.pow

class CatBoostClassifier(private val model: CatBoostModel) : Classifier {
  override val predictedClasses: List<String>

  init {
    val metadata = model.metadata
    // Class names are read from the JSON in the class_params metadata entry. A missing key throws
    // NoSuchElementException.
    val classParams = Json.decodeFromString<JsonObject>(metadata.getValue("class_params"))
    predictedClasses = classParams.getValue("class_names").jsonArray.map { it.jsonPrimitive.content }
  }

  override fun predict(row: DatasetColumns, parameters: Map<String, Any>): ClassesProbabilities {
    val cbRow = row.toCatBoostFormat(model)
    val prediction = checkNotNull(
      model.predict(cbRow.numerical, cbRow.categorical, cbRow.text, cbRow.embeddings)
    )
    // A binary model yields one value per object, and a multiclass model yields one value per
    // class.
    check(predictedClasses.size > 1)
    if (predictedClasses.size == 2) {
      check(prediction.predictionDimension == 1)
    } else {
      check(prediction.predictionDimension == predictedClasses.size)
    }
    // A single row in must give exactly one object out.
    check(prediction.objectCount == 1) { prediction.objectCount.toString() }
    return if (predictedClasses.size == 2) {
      // Binary models output a single logit for the second class
      val p = sigmoid(prediction[0, 0])
      // The order follows predictedClasses, so the first class gets 1 - p. A logit of 0 gives
      // [0.5, 0.5].
      createClassesProbabilities(listOf(1 - p, p))
    } else {
      createClassesProbabilities(softmax(prediction.copyObjectPredictions(0)))
    }
  }

  override fun predictBatch(
    rows: List<DatasetColumns>,
    parameters: Map<String, Any>
  ): List<ClassesProbabilities> {
    val cbRows = rows.toCatBoostFormat(model)
    val prediction = checkNotNull(
      model.predict(cbRows.numerical, cbRows.categorical, cbRows.text, cbRows.embeddings)
    )
    check(predictedClasses.size > 1)
    if (predictedClasses.size == 2) {
      check(prediction.predictionDimension == 1)
    } else {
      check(prediction.predictionDimension == predictedClasses.size)
    }
    // Each prediction row i maps back to rows[i].
    check(prediction.objectCount == rows.size) { prediction.objectCount.toString() }
    return if (predictedClasses.size == 2) {
      rows.indices.map { i ->
        val p = sigmoid(prediction[i, 0])
        createClassesProbabilities(listOf(1 - p, p))
      }
    } else {
      rows.indices.map { i ->
        createClassesProbabilities(softmax(prediction.copyObjectPredictions(i)))
      }
    }
  }

  /**
   * sigmoid(0) = 0.5 and sigmoid(2) ≈ 0.88.
   */
  private fun sigmoid(x: Double): Double = 1.0 / (1 + E.pow(-x))

  private fun softmax(values: DoubleArray): List<Double> {
    // Raw values are exponentiated directly. For example, [0, ln 3] gives [0.25, 0.75].
    val exps = values.map { exp(it) }
    val sumExps = exps.sum()
    return exps.map { it / sumExps }
  }
}
