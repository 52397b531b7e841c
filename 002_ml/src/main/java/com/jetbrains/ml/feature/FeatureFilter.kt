package com.jetbrains.ml.feature

interface FeatureFilter {
  fun accept(featureDeclaration: FeatureDeclaration<*>): Boolean

  /**
   * Builds a new set from the accepted declarations; an empty input gives an empty set.
   */
  fun accept(featureDeclarations: Set<FeatureDeclaration<*>>): Set<FeatureDeclaration<*>> {
    return featureDeclarations.filter { accept(it) }.toSet()
  }

  /**
   * The negation re-checks this filter on every call, so it follows any later change in what this
   * filter accepts.
   */
  operator fun not(): FeatureFilter = object : FeatureFilter {
    override fun accept(featureDeclaration: FeatureDeclaration<*>): Boolean =
      !this@FeatureFilter.accept(featureDeclaration)
  }

  /**
   * Conjunction of two filters. Returns a new filter that accepts only the
   * features accepted by both `this` and [other].
   */
  infix fun and(other: FeatureFilter): FeatureFilter =
    object : FeatureFilter {
      // Short-circuits: [other] is not asked when this filter already rejects.
      override fun accept(it: FeatureDeclaration<*>): Boolean =
        this@FeatureFilter.accept(it) && other.accept(it)
    }

  /**
   * Disjunction of two filters. Returns a new filter that accepts the
   * features accepted by `this` or [other].
   */
  infix fun or(other: FeatureFilter): FeatureFilter =
    object : FeatureFilter {
      // Short-circuits: [other] is not asked when this filter already accepts.
      override fun accept(it: FeatureDeclaration<*>): Boolean =
        this@FeatureFilter.accept(it) || other.accept(it)
    }

  companion object {
    /**
     * Rejects all features.
     */
    val REJECT_ALL: FeatureFilter = object : FeatureFilter {
      override fun accept(it: FeatureDeclaration<*>): Boolean = false
    }

    /**
     * Accepts all features.
     */
    val ACCEPT_ALL: FeatureFilter = object : FeatureFilter {
      override fun accept(it: FeatureDeclaration<*>): Boolean = true
    }

    /**
     * A null filter keeps every feature.
     */
    fun Collection<Feature>.filterWith(filter: FeatureFilter?): List<Feature> =
      if (filter == null) toList() else filter { filter.accept(it.declaration) }

    fun ofNames(features: Set<String>): FeatureFilter =
      object : FeatureFilter {
        // Matches by name alone, so any declaration that shares a listed name is accepted.
        override fun accept(it: FeatureDeclaration<*>): Boolean =
          it.name in features
      }

    fun ofDeclarations(features: Set<FeatureDeclaration<*>>): FeatureFilter =
      object : FeatureFilter {
        override fun accept(it: FeatureDeclaration<*>): Boolean =
          it in features
      }
  }
}
