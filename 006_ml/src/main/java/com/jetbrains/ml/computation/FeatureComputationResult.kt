/*
 * Holds features grouped by provider, together with the units extension used to compute them.
 * refinedFeaturesPerProvider refines that extension to the given units and keeps only the
 * providers whose required units all remain in it.
 */
package com.jetbrains.ml.computation

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.unit.MLUnitsExtension

class FeatureComputationResult(
  val featuresPerProvider: Map<FeatureProvider, List<Feature>>,
  private val unitsExtension: MLUnitsExtension,
) {
  fun refinedFeaturesPerProvider(refinedUnits: Set<MLUnit<*>>): Map<FeatureProvider, List<Feature>> {
    val refinedExtension = unitsExtension.refineExtension(refinedUnits).units
    return featuresPerProvider.filterKeys { refinedExtension.containsAll(it.requiredUnits) }
  }
}
