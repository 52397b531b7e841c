/*
 * Holds one observation as numerical, categorical and text maps keyed by column name; ofNumerical
 * fills only the numerical map, and names unions all three key sets.
 */
package com.jetbrains.ml.tools.model

import java.util.HashMap

data class DatasetColumns(
  val numerical: Map<String, Float> = emptyMap(),
  val categorical: Map<String, String> = emptyMap(),
  val text: Map<String, String> = emptyMap(),
) {
  companion object {
    inline fun ofNumerical(buildMap: MutableMap<String, Float>.() -> Unit): DatasetColumns =
      DatasetColumns(HashMap<String, Float>().apply(buildMap))
  }

  val names: Set<String> get() = numerical.keys + categorical.keys + text.keys
}
