package com.jetbrains.ml.building.blocks.model.classical

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.Feature
import com.jetbrains.ml.features.api.feature.FeatureDeclaration

/**
 * Common data preparation and feature declarations in ML models.
 */
interface ColumnsCompiler {
    /**
     * The map from MLUnits to sets of features that are compiled and passed further to [DecisionFunction].
     */
    val knownFeatures: Map<MLUnit<*>, Set<FeatureDeclaration<*>>>

    /**
     * Builds a single row from all features of one prediction.
     */
    fun compileRow(features: Map<MLUnit<*>, List<Feature>>): DatasetColumns
    /**
     * The context features apply to every item. ClassifierModel relies on getting one row per
     * item, in item order.
     */
    fun compileRows(
        contextFeatures: Map<MLUnit<*>, List<Feature>>,
        itemsFeatures: List<Map<MLUnit<*>, List<Feature>>>
    ): List<DatasetColumns>
}
