/*
 * Turns rows in the general DatasetColumns form into the array layout the CatBoost model takes.
 * The per-row function checks that the row's feature names match the model's exactly. It then
 * walks the model's feature list and appends each value to the array for its kind. The list
 * function converts each row and stacks the per-kind arrays into CatBoostRows.
 */
@file:JvmName("CatBoostRegressorKt")

package com.jetbrains.ml.tools.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.tools.model.DatasetColumns

/**
 * Converts a list of rows from the general format to CatBoost specific data format
 */
internal fun List<DatasetColumns>.toCatBoostFormat(
    model: CatBoostModel
): CatBoostRows = map { it.toCatBoostFormat(model) }.let { rows ->
    CatBoostRows(
        numerical = rows.map { it.numerical }.toTypedArray(),
        categorical = rows.map { it.categorical }.toTypedArray(),
        text = rows.map { it.text }.toTypedArray(),
        embeddings = rows.map { it.embeddings }.toTypedArray(),
    )
}

/**
 * Converts the given row from the general format to the CatBoost specific data format
 */
internal fun DatasetColumns.toCatBoostFormat(
    model: CatBoostModel
): CatBoostRow {
    val numerical = mutableListOf<Float>()
    val categorical = mutableListOf<String>()
    val text = mutableListOf<String>()

    // Set comparison ignores order; the order of values comes from getFeatures below.
    val modelFeatures = model.getFeatureNames().toSet()
    val inputFeatures = this.names

    // Fails with IllegalArgumentException listing missing and extra names, so a partial row never
    // reaches the model.
    require(inputFeatures == modelFeatures) {
        """
        Can't infer CatBoost model, because the features were not consistent
          Not found: ${modelFeatures - inputFeatures}
          Redundant: ${inputFeatures - modelFeatures}
      """.trimIndent()
    }
    // Model order fixes array positions: for features a (float), b (categorical), c (float),
    // numerical becomes [a, c] and categorical [b].
    for (feature in model.getFeatures()) {
        checkNotNull(feature)
        when (feature) {
            is CatBoostModel.FloatFeature -> {
                // getValue throws if this name is absent from the numerical map, even when it
                // passed the name check above.
                numerical += this.numerical.getValue(feature.name)
            }

            is CatBoostModel.CatFeature -> {
                categorical += this.categorical.getValue(feature.name)
            }

            is CatBoostModel.TextFeature -> {
                text += this.text.getValue(feature.name)
            }

            else -> {
                throw IllegalArgumentException(
                    "Feature type is not supported yet " + feature::class
                )
            }
        }
    }
    // Embeddings are always empty in this conversion.
    return CatBoostRow(
        numerical = numerical.toFloatArray(),
        categorical = categorical.toTypedArray(),
        text = text.toTypedArray(),
        embeddings = emptyArray()
    )
}
