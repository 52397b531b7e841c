/*
 * Holds one dataset row as named numerical and categorical feature values, each map empty by
 * default.
 */
package com.jetbrains.ml.model.classical

internal data class DatasetRow(val numerical: Map<String, Float> = emptyMap(), val categorical: Map<String, String> = emptyMap()) {
  companion object {
    fun ofNumerical(buildMap: MutableMap<String, Float>.() -> Unit): DatasetRow {
      // Fills a fresh map through the lambda, so categorical features stay empty.
      return DatasetRow(HashMap<String, Float>().apply(buildMap))
    }
  }
}
