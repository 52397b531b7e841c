/*
 * Builds DatasetColumns by looking up a mapper for each feature's declared name and merging the
 * per-feature columns into one row. For several items, each row joins the shared context features
 * with that item's own features.
 */
package com.jetbrains.ml.tools.model.catboost

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.tools.model.ColumnsCompiler
import com.jetbrains.ml.tools.model.DatasetColumns

/**
 * Compiles features into dataset columns using a mapper per feature name.
 */
class ColumnsCompilerOfFeatureMappers(
    private val mappers: Map<String, FeatureMapper>
) : ColumnsCompiler {
    override val knownFeatures: Set<String> = mappers.keys
    /**
     * Context comes first, so on a shared name the item's value wins when the maps are merged.
     */
    override fun compileRows(contextFeatures: List<Feature>, itemsFeatures: List<List<Feature>>): List<DatasetColumns> =
        itemsFeatures.map { itemFeatures ->
            compileRow(contextFeatures + itemFeatures)
        }

    override fun compileRow(features: List<Feature>): DatasetColumns {
        // Unknown names fail fast with IllegalArgumentException instead of being dropped.
        val columns = features.map { feature ->
            val mapper = mappers[feature.declaration.name]
                ?: throw IllegalArgumentException("Feature '${feature.declaration.name}' is not known to the ML model")
            // Map plus keeps the right-hand value on duplicate keys, so a later feature with the
            // same name replaces an earlier one; an empty feature list yields DatasetColumns().
            mapper.withFeature(feature)
        }.reduceOrNull { result, part ->
            DatasetColumns(
                result.numerical + part.numerical,
                result.categorical + part.categorical,
                result.text + part.text
            )
        } ?: DatasetColumns()
        return columns
    }
}
