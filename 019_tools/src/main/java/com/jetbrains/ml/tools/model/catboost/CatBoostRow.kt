/*
 * Holds one row's feature values split by CatBoost feature kind.
 */
package com.jetbrains.ml.tools.model.catboost

class CatBoostRow(
    val numerical: FloatArray,
    val categorical: Array<String>,
    val text: Array<String>,
    val embeddings: Array<FloatArray>
)
