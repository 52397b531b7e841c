package com.jetbrains.ml.feature

import com.jetbrains.ml.MLUnit

/**
 * Generic way to compute features for any instance.
 *
 * @param T type of instances accepted
 * @param unit unit to compute features for
 */
abstract class FeatureProvider<T : Any>(
  override val unit: MLUnit<T>,
) : FeatureDeclarator<T> {
  /**
   * Lets a subclass pass only a name, which is wrapped in a new MLUnit.
   */
  constructor(
    name: String,
  ) : this(MLUnit<T>(name))

  /**
   * [filter] is a contract between ML Framework and feature providers. Providers
   * can skip computation of some [Feature]'s based on the [filter]. It is
   * the case for features rejected by the filter. In combination with [featureDeclarations]
   * it helps to describe a contract in both directions.
   */
  abstract suspend fun computeFeatures(
    instance: T,
    filter: FeatureFilter,
  ): List<Feature>

  /**
   * Contract:
   * * Requirement: [computeFeatures] must return declarations from [featureDeclarations],
   *                if they are accepted by a filter ([FeatureFilter.accept]
   *                returns `true`).
   * * Guarantee: returned declarations are completely identified by [featureDeclarations],
   *              those that are not present in this list will never appear in [com.jetbrains.ml.feature.Feature.declaration].
   */
  abstract override val featureDeclarations: List<FeatureDeclaration<*>>

  /**
   * Describes which features can be computed together.
   */
  override val featureComputationPolicy: FeatureComputationPolicy
    get() = FeatureComputationPolicy(
      isAllOptional = false,
      isAllOrNothing = false,
    )

  /**
   * Returning true by default means a provider is never skipped based on the filter alone.
   */
  override fun couldContainAcceptedFeatures(filter: FeatureFilter): Boolean = true

  companion object {
    /**
     * Adds the feature only if [filter] accepts [declaration]; the value is
     * computed only in that case.
     */
    inline fun <T : Any> MutableList<Feature>.addLazy(
      filter: FeatureFilter,
      declaration: FeatureDeclaration<T>,
      compute: () -> T,
    ) {
      // Because the function is inline, [compute] may call suspend functions from a caller such as
      // [computeFeatures]. It never runs for a rejected declaration, so its cost is avoided.
      if (filter.accept(declaration)) {
        add(declaration.with(compute()))
      }
    }
  }
}
