package com.jetbrains.ml.api.feature

/**
 * Computes the declared features of an instance of [T].
 */
abstract class FeatureProvider<T> : FeatureDeclarator {
  /**
   * By default every policy flag is false.
   */
  open val featureComputationPolicy: FeatureComputationPolicy
    get() = FeatureComputationPolicy()

  /**
   * Computes the declared features that [filter] accepts; the others may be left out.
   */
  abstract fun computeFeatures(instance: T, filter: FeatureFilter): List<Feature>

  /**
   * Computes and adds the feature only when [filter] accepts its declaration.
   */
  fun <V> MutableList<Feature>.addLazy(filter: FeatureFilter, declaration: FeatureDeclaration<V>, compute: () -> V) {
    // compute runs only when the filter accepts the declaration.
    if (filter.accept(declaration)) add(declaration with compute())
  }

  /**
   * Adds features that [requiredOutput] holds; the others are not computed.
   */
  class LazyFeaturesBuilder(private val requiredOutput: FeatureSet) {
    val features = mutableListOf<Feature>()

    fun <V> add(declaration: FeatureDeclaration<V>, compute: () -> V) {
      // Membership uses the set's contains. Under FeatureSet.ALL every declaration is computed.
      if (declaration in requiredOutput) features.add(declaration with compute())
    }
  }

  companion object {
    /**
     * Returns the builder's own mutable list.
     */
    fun buildLazyFeaturesList(requiredOutput: FeatureSet, build: LazyFeaturesBuilder.() -> Unit): MutableList<Feature> =
      LazyFeaturesBuilder(requiredOutput).apply(build).features
  }
}
