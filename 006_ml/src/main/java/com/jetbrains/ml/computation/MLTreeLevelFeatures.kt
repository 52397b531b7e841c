/*
 * Pairs a units map with lists of features grouped first by unit, then by feature provider.
 */
package com.jetbrains.ml.computation

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap

class MLTreeLevelFeatures(val units: MLUnitsMap, val featuresByProvider: Map<MLUnit<*>, Map<FeatureProvider, List<Feature>>>)
