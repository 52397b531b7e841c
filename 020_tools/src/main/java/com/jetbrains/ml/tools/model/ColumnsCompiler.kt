/*
 * Turns features into DatasetColumns, as one row or as one row per item alongside shared context
 * features.
 */
package com.jetbrains.ml.tools.model

import com.jetbrains.ml.api.feature.Feature

interface ColumnsCompiler {
  val knownFeatures: Set<String>
  fun compileRow(features: List<Feature>): DatasetColumns
  fun compileRows(contextFeatures: List<Feature>, itemsFeatures: List<List<Feature>>): List<DatasetColumns>
}
