/*
 * Loads the CatBoost model from model/model.cbm in a distribution, failing if loading returns
 * null.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import ai.catboost.CatBoostModel

import java.nio.file.Paths

private fun ModelDistributionReader.loadCatBoostModel(): CatBoostModel {
    val path = Paths.get("model").resolve("model.cbm")
    return this.openStream(path).use { checkNotNull(CatBoostModel.loadModel(it)) }
}
