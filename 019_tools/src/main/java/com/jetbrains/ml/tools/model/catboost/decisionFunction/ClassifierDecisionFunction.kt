package com.jetbrains.ml.tools.model.catboost.decisionFunction

import com.jetbrains.ml.tools.model.catboost.CatBoostRow
import com.jetbrains.ml.tools.model.catboost.CatBoostRows
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostClassesProbabilities

/**
 * Gives the logit and probability of each of [predictedClasses] for a row.
 */
interface ClassifierDecisionFunction {
  /**
   * The classes that every result holds a logit and a probability for.
   */
  val predictedClasses: List<String>

  fun predict(row: CatBoostRow): CatBoostClassesProbabilities

  fun predictBatch(rows: CatBoostRows): List<CatBoostClassesProbabilities>
}
