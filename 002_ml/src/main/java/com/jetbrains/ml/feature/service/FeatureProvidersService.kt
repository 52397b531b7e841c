/*
 * Gathers feature providers from a subclass, groups them by ML unit and computes features for a
 * unit instance by running each of that unit's providers. The grouping is rebuilt on every lookup
 * and fails when a unit's providers declare a feature name twice. Failing providers are logged and
 * skipped, while cancellation propagates.
 */
package com.jetbrains.ml.feature.service

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.SystemLoggerBuilder
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureDeclarator
import com.jetbrains.ml.feature.FeatureFilter
import com.jetbrains.ml.feature.FeatureProvider
import kotlin.coroutines.cancellation.CancellationException

/**
 * Service, providing [FeatureProvider]s.
 */
abstract class FeatureProvidersService(systemLoggerBuilder: SystemLoggerBuilder) {
  private val logger = systemLoggerBuilder.build(this::class.java)

  /**
   * Override this method in order to fill list of providers available.
   */
  abstract fun getFeatureProviders(): Collection<FeatureProvider<*>>

  /**
   * A unit with no providers maps to an empty list through withDefault.
   */
  private fun getFeatureProvidersMap(): Map<MLUnit<*>, List<FeatureProvider<*>>> = getFeatureProviders()
    .groupBy { it.unit }
    .withDefault { listOf() }
    .also {
      it.forEach { (unit, providers) ->
        val uniqueFeatures = providers
          .flatMap { provider -> provider.featureDeclarations.map { provider to it } }
          .groupBy { it.second.name }
          .mapValues { (_, dubProviders) -> dubProviders.map { it.first } }
        // Example: providers A and B of one unit both declaring 'x' give duplicates {x=[A, B]}, so
        // require throws IllegalArgumentException.
        val duplicates = uniqueFeatures.filterValues { it.size > 1 }
        require(duplicates.isEmpty()) {
          """
          Some feature providers produce features with equal names for ML unit $unit

          Duplicates:
          ${duplicates.entries.joinToString("\n") { (key, providers) -> " - feature of $unit with name '$key' is declared by ${providers.map { it::class.java }}" }}

          !!! Solution: most likely you have just added one of the providers/feature storages above.
          For your new providers, consider choosing different names for the features.

        """.trimIndent()
        }
      }
    }

  @Suppress("UNCHECKED_CAST")
  fun <T> getProvidersForUnit(unit: MLUnit<T>): Collection<FeatureProvider<T>> {
    // getValue falls back to the default, so an unknown unit yields an empty collection instead of
    // throwing.
    return getFeatureProvidersMap().getValue(unit) as Collection<FeatureProvider<T>>
  }

  /**
   * Computes all features provided for [instance]
   */
  suspend fun <T> computeProvidedFeatures(instance: MLUnitInstance<T>, filter: FeatureFilter?): List<Feature> {
    return getProvidersForUnit(instance.mlUnit).flatMap { provider ->
      try {
        // The provider gets ACCEPT_ALL when filter is null, but selection gets the original,
        // possibly null, filter; a null result adds nothing.
        val result = provider.computeFeatures(instance.instance, filter ?: FeatureFilter.ACCEPT_ALL)
        result?.let {
          FeatureDeclarator.selectCompleteFeatureList(provider, it, filter)
        } ?: emptyList()
      } catch (such: CancellationException) {
        // Rethrown so coroutine cancellation stops the computation instead of being logged as a
        // provider failure.
        throw such
      } catch (such: Throwable) {
        // Other failures drop only this provider's features.
        logger.warn { "Could not run feature provider $provider:\n${such.stackTraceToString()}" }
        emptyList()
      }
    }
  }
}
