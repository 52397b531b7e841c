/*
 * A model for Unit predictions that accepts every feature and whose predict does nothing; LOADER
 * hands back this same singleton whatever context it gets, null included.
 */
package com.jetbrains.ml.task

import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureFilterMap
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.model.MLModelLoader

internal object MockMLModel: MLModel<Unit> {
  override val knownFeatures: FeatureFilterMap = FeatureFilterMap.EVERYTHING

  override fun predict(context: Map<String, Any>, features: Map<String, List<Feature>>) { }

  @Suppress("RedundantSuspendModifier")
  internal val LOADER: MLModelLoader<MockMLModel, Unit> = object : MLModelLoader<MockMLModel, Unit> {
    override suspend fun loadModel(context: Any?): MockMLModel = MockMLModel
    override val predictionClass: Class<Unit> = Unit::class.java
  }
}
