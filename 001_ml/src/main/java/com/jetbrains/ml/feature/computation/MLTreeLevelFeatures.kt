package com.jetbrains.ml.feature.computation

import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.unit.MLUnitsMap

/**
 * Item of active unit sight for level of tree.
 *
 * @param units - active unit sight
 * @param featuresByProvider features of each [FeatureProvider] of each unit in [units]
 */
class MLTreeLevelFeatures(
  val units: MLUnitsMap,
  val featuresByProvider: Map<MLUnit<*>, Map<FeatureProvider, List<Feature>>>,
)
