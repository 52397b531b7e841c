/*
 * Holds many rows' values per feature kind, one inner array per row.
 */
package com.jetbrains.ml.tools.model.catboost

class CatBoostRows(
    val numerical: Array<FloatArray>,
    val categorical: Array<Array<String>>,
    val text: Array<Array<String>>,
    val embeddings: Array<Array<FloatArray>>
)
