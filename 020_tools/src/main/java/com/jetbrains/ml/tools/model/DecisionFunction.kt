package com.jetbrains.ml.tools.model

/**
 * For a regression model, a decision function would output its prediction of a dependent variable, given the features.
 * For a binary classification model, a decision function would output its predicted probability of the true class, given the features.
 * */
sealed interface DecisionFunction<P> {
  /**
   * Inputs an observation to the decision function and outputs its prediction.
   * */
  fun predict(row: DatasetColumns, parameters: Map<String, Any>): P

  /**
   * Takes a whole batch so implementations can score rows together; the same parameters apply to
   * every row.
   */
  fun predictBatch(rows: List<DatasetColumns>, parameters: Map<String, Any>): List<P>
}
