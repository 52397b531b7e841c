/*
 * Reads a decision function through the loader's format and reader, failing with
 * IllegalArgumentException unless the result implements Regressor.
 */
package com.jetbrains.ml.building.blocks.model.classical

import com.jetbrains.ml.building.blocks.model.catboost.ModelDistributionReader

internal suspend fun MLModelLoaders.Regressor.loadingDecisionFunction(): Regressor {
  return this.format.readUntypedDecisionFunction(reader).let {
    require(it is Regressor) {
      "Expected a ${Regressor::class.java}, but $it was found"
    }
    it
  }
}
