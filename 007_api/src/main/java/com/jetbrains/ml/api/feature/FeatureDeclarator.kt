package com.jetbrains.ml.api.feature

import com.jetbrains.ml.api.feature.FeatureFilter.Companion.filterWith

/**
 * Declares the features that the implementing class computes.
 */
interface FeatureDeclarator {
  val featureDeclarations: List<FeatureDeclaration<*>>

  /**
   * False when nothing is declared.
   */
  fun couldContainAcceptedFeatures(filter: FeatureFilter): Boolean = featureDeclarations.any { filter.accept(it) }

  /**
   * The computed features that [computationFilter] accepts (all of them when it is null). They must
   * be declared; an [IncompleteFeatureDeclarator] is handed the undeclared ones instead.
   */
  fun selectFeatureList(computedFeatures: Collection<Feature>, computationFilter: FeatureFilter?): List<Feature> {
    // A null filter keeps every computed feature.
    val selected = computedFeatures.filterWith(computationFilter)
    if (this is IncompleteFeatureDeclarator) {
      // Incomplete declarators are checked against their partial declaration, and the rest is
      // passed on rather than rejected.
      handleNonDeclaredFeatures(selected.filterNot { it.isDeclaredBy(partialFeaturesDeclaration) })
    }
    else {
      val notDeclared = selected.filterNot { it.isDeclaredBy(featureDeclarations) }
      // Declared means the same name and a type that admits the feature's; metadata is ignored.
      require(notDeclared.isEmpty()) { "$this computed features that were not declared: $notDeclared" }
    }
    return selected
  }
}
