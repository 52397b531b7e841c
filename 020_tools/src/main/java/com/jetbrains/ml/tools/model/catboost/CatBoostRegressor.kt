package com.jetbrains.ml.tools.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.tools.model.DatasetColumns
import com.jetbrains.ml.tools.model.Regressor

class CatBoostRegressor(
    private val model: CatBoostModel
) : Regressor {
    override fun predict(row: DatasetColumns, parameters: Map<String, Any>): Double {
        val cbRow = row.toCatBoostFormat(model)
        val prediction = checkNotNull(model.predict(cbRow.numerical, cbRow.categorical, cbRow.text, cbRow.embeddings))
        // A regressor yields a single value per object; more dimensions would mean a classifier or
        // multi-output model was loaded.
        check(prediction.predictionDimension == 1) { prediction.predictionDimension }
        check(prediction.objectCount == 1) { prediction.objectCount }
        // Object 0, dimension 0 is the only cell once both checks pass.
        return prediction.get(0, 0)
    }

    override fun predictBatch(rows: List<DatasetColumns>, parameters: Map<String, Any>): List<Double> {
        // An empty batch is rejected up front rather than handed to the native predict.
        require(rows.isNotEmpty()) { "A rows batch can't be empty" }
        val cbRows = rows.toCatBoostFormat(model)
        val prediction = checkNotNull(model.predict(cbRows.numerical, cbRows.categorical, cbRows.text, cbRows.embeddings))
        check(prediction.predictionDimension == 1) { prediction.predictionDimension }
        // One prediction per input row, in input order, so results can be zipped back to rows.
        check(prediction.objectCount == rows.size) { prediction.objectCount }
        return rows.indices.map { prediction.get(it, 0) }
    }

}
