/*
 * Treats a CatBoost model as a single-output regressor, sending one row or a batch of rows to
 * model.predict and turning each raw value into a CatBoostRegressionResult through fromLogit. Both
 * paths check that the model returns exactly one value per object and fail with
 * IllegalStateException otherwise.
 */
package com.jetbrains.ml.tools.model.catboost.decisionFunction

import ai.catboost.CatBoostModel
import com.jetbrains.ml.tools.model.catboost.CatBoostRow
import com.jetbrains.ml.tools.model.catboost.CatBoostRows
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostRegressionResult

class CatBoostRegressorDecisionFunction(
    private val model: CatBoostModel
) {
    fun predict(row: CatBoostRow): CatBoostRegressionResult {
        // checkNotNull turns a null prediction into an IllegalStateException instead of failing
        // later.
        val prediction = checkNotNull(model.predict(row.numerical, row.categorical, row.text, row.embeddings))
        check(prediction.predictionDimension == 1) { prediction.predictionDimension }
        check(prediction.objectCount == 1) { prediction.objectCount }
        return CatBoostRegressionResult.fromLogit(prediction.get(0, 0))
    }

    fun predictBatch(rows: CatBoostRows): List<CatBoostRegressionResult> {
        // An empty batch is refused before the model is called; the row count is taken from the
        // numerical part.
        require(rows.numerical.isNotEmpty()) { "A rows batch can't be empty" }
        val prediction = checkNotNull(model.predict(rows.numerical, rows.categorical, rows.text, rows.embeddings))
        check(prediction.predictionDimension == 1) { prediction.predictionDimension }
        check(prediction.objectCount == rows.numerical.size) { prediction.objectCount }
        // Row i's result is the value at (i, 0), so results keep the order of the rows.
        return rows.numerical.indices.map { CatBoostRegressionResult.fromLogit(prediction.get(it, 0)) }
    }

}
