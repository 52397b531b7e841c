package com.jetbrains.ml.feature

import com.jetbrains.ml.MLUnit

/** A contract that declares the features that are computed by the class implementing it. */
interface FeatureDeclarator<T> {
  /** ML Unit that this declarator declares features for. */
  val unit: MLUnit<T>

  /**
   * All the features that are declared by the class that implements [FeatureDeclarator].
   *
   * @see FeatureDeclaration
   */
  val featureDeclarations: List<FeatureDeclaration<*>>

  /**
   * Checks if this declarator could contain features that are accepted by the [filter].
   *
   * By default, returns true if any of the declared features is accepted by the [filter].
   *
   * The class which implements this interface could override the function to provide specific
   * checks of its declared features.
   */
  fun couldContainAcceptedFeatures(filter: FeatureFilter): Boolean =
    featureDeclarations.any { filter.accept(it) }

  /** Some declarators compute some "useless" features for some reason. */
  val featureComputationPolicy: FeatureComputationPolicy get() = FeatureComputationPolicy(false, false)

  companion object {
    /** Creates simple [FeatureDeclarator] for the [unit] that declares the [declarations]. */
    fun <T> of(unit: MLUnit<T>, declarations: Iterable<FeatureDeclaration<*>>) =
      object : FeatureDeclarator<T> {
        override val unit: MLUnit<T> = unit
        // Copied once here so later changes to the passed iterable do not alter the declarations.
        override val featureDeclarations: List<FeatureDeclaration<*>> = declarations.toList()
      }

    // Returns the computed features the filter accepts, in input order, after checking they are
    // declared and that none accepted are missing.
    fun <T> FeatureDeclarator<T>.selectCompleteFeatureList(
      computedFeatures: Collection<Feature>,
      computationFilter: FeatureFilter?,
    ) =
      removeRedundantFeatures(computationFilter, computedFeatures).also {
        requireDeclared(it)
        // Completeness is checked against the original computed features, not the filtered list,
        // but declarations the filter rejects are excluded there too, so both views agree.
        requireComplete(computedFeatures, computationFilter)
      }

    fun <T> FeatureDeclarator<T>.selectIncompleteFeatureList(
      computedFeatures: Collection<Feature>,
      computationFilter: FeatureFilter?,
    ) = removeRedundantFeatures(computationFilter, computedFeatures).also { requireDeclared(it) }

    // Complete mode also requires every accepted declared feature to be present; incomplete mode
    // only checks that nothing undeclared or unaccepted was computed.
    fun <T> FeatureDeclarator<T>.selectFeatureList(
      computedFeatures: Collection<Feature>,
      computationFilter: FeatureFilter?,
      complete: Boolean,
    ) =
      if (complete) {
        this.selectCompleteFeatureList(computedFeatures, computationFilter)
      } else {
        this.selectIncompleteFeatureList(computedFeatures, computationFilter)
      }

    private fun <T> FeatureDeclarator<T>.removeRedundantFeatures(
      computationFilter: FeatureFilter?,
      computedFeaturesWithRedundancies: Collection<Feature>,
    ): List<Feature> {
      // A Set already holds each feature at most once, so the duplicate check runs only for other
      // collections; a duplicate fails with the unit named in the message.
      if (computedFeaturesWithRedundancies !is Set)
        requireNoDuplicatedFeatures(computedFeaturesWithRedundancies) { unit.toString() }

      return if (computationFilter == null) {
        // Without a filter, all computed features are accepted
        computedFeaturesWithRedundancies.toList()
      } else {
        computedFeaturesWithRedundancies.mapNotNull { computedFeature ->
          val featureIsUseful = computationFilter.accept(computedFeature.declaration)

          // An unaccepted feature throws unless the policy tolerates redundancy; when tolerated it
          // is silently dropped instead of returned.
          if (!featureIsUseful && !featureComputationPolicy.tolerateRedundantFeatures)
            throw IllegalArgumentException(
              """
              Feature $computedFeature of $this must not have been computed.
              It was not useful for the ML task.

                !!! Solution: You could set FeatureComputationPolicy.tolerateRedundantFeatures to true, if this provider computes lightweight features,
                and redundantly computed features could be tolerated.

            """
                .trimIndent()
            )

          computedFeature.takeIf { featureIsUseful }
        }
      }
    }

    private fun <T> FeatureDeclarator<T>.requireDeclared(computedFeatures: List<Feature>) {
      val computedFeaturesDeclarationWithNonDeclared = computedFeatures.map { it.declaration }.toSet()

      // Check what user actually declared
      when (this) {
        is IncompleteFeatureDeclarator -> {
          // Verify that the computed features were actually declared
          val nonDeclaredFeatures =
            computedFeatures.filter { feature ->
              feature.declaration !in this.partialFeaturesDeclaration
            }
          // Undeclared features are passed to the declarator to decide on, rather than rejected
          // here, so it may accept, log or throw.
          this.handleNonDeclaredFeatures(nonDeclaredFeatures)
        }
        else -> {
          // Set difference against the declared list; any computed declaration not declared fails
          // the whole list.
          val notDeclaredFeaturesDeclarations =
            computedFeaturesDeclarationWithNonDeclared - featureDeclarations

          if (notDeclaredFeaturesDeclarations.isNotEmpty()) {
            throw IllegalArgumentException(
              """
          ${this::class.java.name} computed features that were not declared:
            ${notDeclaredFeaturesDeclarations.map { it.name }}
            Computed: ${computedFeaturesDeclarationWithNonDeclared.map { it.name }}
            Declared: ${featureDeclarations.map { it.name }}
        """
                .trimIndent()
            )
          }
        }
      }
    }

    private fun <T> FeatureDeclarator<T>.requireComplete(
      computedFeatures: Collection<Feature>,
      computationFilter: FeatureFilter?,
    ) {
      val computedFeaturesDeclaration = computedFeatures.map { it.declaration }.toSet()

      // An IncompleteFeatureDeclarator is checked only against its partial declarations; features
      // outside them are left to its own handler.
      val maybePartialFeaturesDeclaration =
        when (this) {
          is IncompleteFeatureDeclarator -> this.partialFeaturesDeclaration
          else -> featureDeclarations
        }

      // Check that all useful implicit features were computed
      val notComputedFeaturesDeclaration = maybePartialFeaturesDeclaration.toSet() - computedFeaturesDeclaration

      val expectedButNotComputedFeatureDeclarations =
        notComputedFeaturesDeclaration
          .filter { computationFilter?.accept(it) ?: true }
          .filter { !(this.featureComputationPolicy.putNullImplicitly && it.type is FeatureValueType.Nullable) }

      if (expectedButNotComputedFeatureDeclarations.isNotEmpty()) {
        throw IllegalArgumentException(
          """
        Some expected features were not computed

          Features ${expectedButNotComputedFeatureDeclarations.map { it.name }} for $unit
          were expected to be computed by $this, because was declared and accepted by the useful features filter.
          If these features are nullable, you should mark their declarations as .nullable(),
          and then either put the 'null' to the result list explicitly, or mark the corresponding
          FeatureProvider's featureComputationPolicy as 'putNullImplicitly'.

      """
            .trimIndent()
        )
      }
    }
  }
}
