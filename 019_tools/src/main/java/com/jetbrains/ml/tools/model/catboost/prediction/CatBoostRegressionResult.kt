/*
 * Holds one regression prediction as a raw logit and a probability, compares instances by both
 * numbers, and prints them as a small JSON object.
 */
package com.jetbrains.ml.tools.model.catboost.prediction

import com.jetbrains.ml.tools.model.Logit
import com.jetbrains.ml.tools.model.MLPredictionResult
import com.jetbrains.ml.tools.model.Probability
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CatBoostRegressionResult(override val logit: Double, override val probability: Double) : Logit, Probability, MLPredictionResult {
  companion object {
    /**
     * Only the logit is supplied here, and the probability is derived from it with `sigmoid()`.
     */
    fun fromLogit(logit: Double): CatBoostRegressionResult = CatBoostRegressionResult(logit, logit.sigmoid())
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as CatBoostRegressionResult

    if (logit != other.logit) return false
    if (probability != other.probability) return false

    return true
  }

  override fun hashCode(): Int {
    var result = logit.hashCode()
    result = 31 * result + probability.hashCode()
    return result
  }

  /**
   * For example, a result built from logit 1.0 and probability 0.7 prints as
   * {"logit":1.0,"proba":0.7}; note that the probability's key is "proba".
   */
  override fun toString(): String = Json.encodeToString(
    JsonObject(
      mapOf(
        "logit" to JsonPrimitive(logit),
        "proba" to JsonPrimitive(probability),
      )
    )
  )
}
