package com.jetbrains.ml.tools.model

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.tools.model.catboost.FeatureMapper

/**
 * Compiles features down to raw dataset columns, using the [FeatureMapper] registered for each feature name.
 */
class ColumnsCompilerOfFeatureMappers(private val mappers: Map<String, FeatureMapper>) : ColumnsCompiler {
  /**
   * These are exactly the names compileRow accepts; any other feature name fails its
   * requireNotNull check.
   */
  override val knownFeatures: Set<String> = mappers.keys

  /**
   * Context features come before each item's own features, so on a column name clash the item's
   * column wins. No items gives an empty list.
   */
  override fun compileRows(
    contextFeatures: List<Feature>,
    itemsFeatures: List<List<Feature>>
  ): List<DatasetColumns> = itemsFeatures.map { compileRow(contextFeatures + it) }

  // Columns of all features are merged; on a name clash the later feature's column wins.
  override fun compileRow(features: List<Feature>): DatasetColumns = features.map { feature ->
    val mapper = requireNotNull(mappers[feature.declaration.name]) {
      "Feature '${feature.declaration.name}' is not known to the ML model"
    }
    // An unknown name throws IllegalArgumentException while mapping, before any merge; an empty
    // feature list yields DatasetColumns().
    mapper.withFeature(feature)
  }.reduceOrNull { acc, columns ->
    DatasetColumns(
      acc.numerical + columns.numerical,
      acc.categorical + columns.categorical,
      acc.text + columns.text
    )
  } ?: DatasetColumns()
}
