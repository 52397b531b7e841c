package com.jetbrains.ml.building.blocks.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.building.blocks.model.classical.DatasetColumns
import com.jetbrains.ml.building.blocks.model.classical.Regressor

class CatBoostRegressor(private val model: CatBoostModel) : Regressor {
    override fun predict(row: DatasetColumns, parameters: Map<String, Any>): Double {
        // Text columns are not passed to this model.
        val (numericalColumns, categoricalColumns) = toCatBoostFormat(row, model)
        val prediction = checkNotNull(model.predict(numericalColumns, categoricalColumns))
        // A regressor yields exactly one value per object.
        check(prediction.predictionDimension == 1) { prediction.predictionDimension.toString() }
        check(prediction.objectCount == 1) { prediction.objectCount.toString() }

        return prediction[0,0]
    }

    override fun predictBatch(rows: List<DatasetColumns>, parameters: Map<String, Any>): List<Double> {
        // Empty batches are rejected here before being converted or sent to the model.
        require(rows.isNotEmpty()) { "A rows batch can't be empty" }

        val (numerical, categorical) = toCatBoostFormat(rows, model)
        val prediction = checkNotNull(model.predict(numerical, categorical))
        check(prediction.predictionDimension == 1) { prediction.predictionDimension.toString() }
        // One value per row, so the result index matches the input row index.
        check(prediction.objectCount == rows.size) { prediction.objectCount.toString() }

        return rows.indices.map { prediction[it, 0] }
    }
}
