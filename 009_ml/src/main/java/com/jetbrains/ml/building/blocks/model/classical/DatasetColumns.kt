package com.jetbrains.ml.building.blocks.model.classical

/**
 * Table with columns of various types.
 * @property numerical map from column names to their numeric values.
 * @property categorical map from column names to categorical values.
 * @property text map from column names to string values.
 */
data class DatasetColumns(
    val numerical: Map<String, Float> = emptyMap(),
    val categorical: Map<String, String> = emptyMap(),
    val text: Map<String, String> = emptyMap()
) {
    companion object {
        /**
         * Only the numerical columns are filled; the categorical and text columns stay empty. The
         * lambda fills a fresh HashMap, which becomes the numerical map.
         */
        fun ofNumerical(buildMap: (MutableMap<String, Float>) -> Unit): DatasetColumns {
            val map = HashMap<String, Float>()
            buildMap(map)
            return DatasetColumns(map)
        }
    }
}
