/*
 * Collects the feature declarations from every provider registered for a unit and rejects
 * duplicates. It also builds a map from each unit in a collection to that list.
 */
package com.jetbrains.ml.feature.service

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.FeatureDeclaration
import com.jetbrains.ml.feature.IncompleteFeatureDeclarator
import com.jetbrains.ml.feature.requireNoDuplicatedDeclarations

fun <T> FeatureProvidersService.getDeclaredFeatures(unit: MLUnit<T>): List<FeatureDeclaration<*>> {
  val providers = getProvidersForUnit(unit)
  // Incomplete declarators contribute only their partial declaration list, not
  // featureDeclarations.
  val featureDeclarations = providers.flatMap {
    when (it) {
      is IncompleteFeatureDeclarator -> it.partialFeaturesDeclaration
      else -> it.featureDeclarations
    }
  }
  requireNoDuplicatedDeclarations(featureDeclarations) { "$unit" }
  return featureDeclarations
}


fun FeatureProvidersService.getDeclaredFeaturesForUnits(units: Collection<MLUnit<*>>): Map<MLUnit<*>, List<FeatureDeclaration<*>>> {
  return units.associateWith { unit -> getDeclaredFeatures(unit) }
}
