package com.jetbrains.ml.building.blocks.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.building.blocks.model.classical.DatasetColumns

internal fun List<DatasetColumns>.toCatBoostFormat(model: CatBoostModel):
        Triple<Array<FloatArray>, Array<Array<String>>, Array<Array<String>>> {

    // Transposes per-row triples into three per-type matrices, one row per item; an empty list
    // gives three empty arrays.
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

    val definedFeatures = numerical.keys + categorical.keys + text.keys
    val expectedFeatures = model.featureNames.toSet()
    // Both missing and extra feature names fail here, before any column is built, so getValue
    // below cannot miss.
    require(definedFeatures == expectedFeatures) {
        """
        Can't infer CatBoost model, because the features were not consistent
          Not found: ${expectedFeatures - definedFeatures}
          Redundant: ${definedFeatures - expectedFeatures}
      """.trimIndent()
    }

    for (feature in model.features) {
        // Columns follow the order of model.features, not map order, so each value lands at the
        // position CatBoost expects for its type.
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
