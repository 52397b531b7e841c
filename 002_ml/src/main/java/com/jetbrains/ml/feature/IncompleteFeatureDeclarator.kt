package com.jetbrains.ml.feature

/**
 * A feature declarator that does not declare all of its features upfront.
 * Features that were not declared are handled by [handleNonDeclaredFeatures].
 */
interface IncompleteFeatureDeclarator<T> : FeatureDeclarator<T> {
  val partialFeaturesDeclaration: List<FeatureDeclaration<*>>
    get() = emptyList()

  /**
   * Returns true for every filter, since the full set of declarations is unavailable.
   */
  override fun couldContainAcceptedFeatures(filter: FeatureFilter): Boolean {
    return true
  }

  /**
   * Always throws; only partialFeaturesDeclaration is available here.
   */
  override val featureDeclarations: List<FeatureDeclaration<*>>
    get() = throw IllegalAccessError(
      "Obsolete descriptor does not provide a description declaration")

  fun handleNonDeclaredFeatures(nonDeclaredFeatures: List<Feature>)
}
