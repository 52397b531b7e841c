/*
 * Chooses which computed features to expose for a feature source. selectFeatureList picks one of
 * two private helpers by the complete flag. In both helpers, only a Local source filters through
 * FeatureDeclarator with its declarator and the computation filter; FromStorage and Provided
 * return computedFeatures unchanged.
 */
package com.jetbrains.ml.feature.storage

import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureDeclarator
import com.jetbrains.ml.feature.FeatureFilter

private fun <T> MLFeatureSource<T>.selectIncompleteFeatureList(
  computedFeatures: Collection<Feature>,
  computationFilter: FeatureFilter
): Collection<Feature> {
  // The when needs no else branch because MLFeatureSource is sealed, so a new subtype must be
  // handled in both helpers before it compiles.
  return when (this) {
    is MLFeatureSource.Local -> FeatureDeclarator.selectIncompleteFeatureList(declarator, computedFeatures, computationFilter)
    is MLFeatureSource.FromStorage -> computedFeatures
    is MLFeatureSource.Provided -> computedFeatures
  }
}

private fun <T> MLFeatureSource<T>.selectCompleteFeatureList(
  computedFeatures: Collection<Feature>,
  computationFilter: FeatureFilter
): Collection<Feature> {
  return when (this) {
    is MLFeatureSource.Local -> FeatureDeclarator.selectCompleteFeatureList(declarator, computedFeatures, computationFilter)
    is MLFeatureSource.FromStorage -> computedFeatures
    is MLFeatureSource.Provided -> computedFeatures
  }
}

internal fun <T> MLFeatureSource<T>.selectFeatureList(
  computedFeatures: Collection<Feature>,
  computationFilter: FeatureFilter,
  complete: Boolean
): Collection<Feature> {
  return if (complete) selectCompleteFeatureList(computedFeatures, computationFilter)
  else selectIncompleteFeatureList(computedFeatures, computationFilter)
}
