/*
 * Wraps a CatBoost model as a regressor that returns one raw prediction per row, and converts
 * named feature maps into the column arrays CatBoost takes. Conversion checks that a row names
 * exactly the model's features. It then orders the values by the model's feature list, splitting
 * them into numerical, categorical and text arrays. The batch form converts each row and regroups
 * the three parts into per-row arrays.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.building.blocks.model.classical.DatasetColumns
import com.jetbrains.ml.building.blocks.model.classical.Regressor

class CatBoostRegressor(private val model: CatBoostModel) : Regressor {
    override fun predict(row: DatasetColumns, parameters: Map<String, Any>): Double {
        // Only the numerical and categorical parts are passed on; the text part is built but left
        // unused here.
        val (numericalColumns, categoricalColumns) = row.toCatBoostFormat(model)
        val prediction = checkNotNull(model.predict(numericalColumns, categoricalColumns))
        // A regressor must yield exactly one value for the single object.
        check(prediction.predictionDimension == 1) { prediction.predictionDimension.toString() }
        check(prediction.objectCount == 1) { prediction.objectCount.toString() }

        return prediction[0,0]
    }

    override fun predictBatch(rows: List<DatasetColumns>, parameters: Map<String, Any>): List<Double> {
        require(rows.isNotEmpty()) { "A rows batch can't be empty" }

        val (numerical, categorical) = rows.toCatBoostFormat(model)
        val prediction = checkNotNull(model.predict(numerical, categorical))
        check(prediction.predictionDimension == 1) { prediction.predictionDimension.toString() }
        check(prediction.objectCount == rows.size) { prediction.objectCount.toString() }

        return rows.indices.map { prediction[it, 0] }
    }
}

internal fun List<DatasetColumns>.toCatBoostFormat(model: CatBoostModel):
        Triple<Array<FloatArray>, Array<Array<String>>, Array<Array<String>>> {

    // Each outer array holds one entry per row, so batch row i sits at index i in all three
    // arrays.
    return map { it.toCatBoostFormat(model) }.let { rows ->
        Triple(
            rows.map { it.first }.toTypedArray(),
            rows.map { it.second }.toTypedArray(),
            rows.map { it.third }.toTypedArray()
        )
    }
}

internal fun DatasetColumns.toCatBoostFormat(
    model: CatBoostModel
): Triple<FloatArray, Array<String>, Array<String>> {
    val numericalColumns = mutableListOf<Float>()
    val categoricalColumns = mutableListOf<String>()
    val textColumns = mutableListOf<String>()

    // Keys from the three maps are joined as a set, so a name in two maps counts once here.
    val definedFeatures = numerical.keys + categorical.keys + text.keys
    val expectedFeatures = model.featureNames.toSet()
    // E.g. a model expecting {a, b} given {a, c} fails with Not found [b] and Redundant [c].
    require(definedFeatures == expectedFeatures) {
        """
        Can't infer CatBoost model, because the features were not consistent
          Not found: ${expectedFeatures - definedFeatures}
          Redundant: ${definedFeatures - expectedFeatures}
      """.trimIndent()
    }

    // Walking model.features puts each array in the model's own feature order, whatever the map
    // order. A name placed in the wrong map for its feature type makes getValue throw
    // NoSuchElementException.
    for (feature in model.features) {
        when (val feature = checkNotNull(feature)) {
            is CatBoostModel.CatFeature -> categoricalColumns.add(categorical.getValue(feature.name))
            is CatBoostModel.FloatFeature -> numericalColumns.add(numerical.getValue(feature.name))
            is CatBoostModel.TextFeature -> textColumns.add(text.getValue(feature.name))
            else -> throw IllegalArgumentException("Feature type is not supported yet ${feature::class}")
        }
    }
    return Triple(
        numericalColumns.toFloatArray(),
        categoricalColumns.toTypedArray(),
        textColumns.toTypedArray()
    )
}
