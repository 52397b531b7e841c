/*
 * Groups feature providers by the ML unit they serve and builds the combined feature list for one
 * unit instance. Construction throws IllegalArgumentException when one unit's providers declare
 * the same feature name more than once. computeProvidedFeatures runs that unit's providers in list
 * order and appends each provider's selected features. A provider that throws is logged and
 * skipped, except on cancellation, which propagates.
 */
package com.jetbrains.ml.feature.service

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.SystemLogger
import com.jetbrains.ml.SystemLoggerBuilder
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureDeclarator.Companion.selectCompleteFeatureList
import com.jetbrains.ml.feature.FeatureFilter
import com.jetbrains.ml.feature.FeatureProvider
import kotlin.coroutines.cancellation.CancellationException

abstract class MLProvidedFeaturesService(
  systemLoggerBuilder: SystemLoggerBuilder,
  featureProviders: Collection<FeatureProvider<*>>,
) {
  private val logger: SystemLogger = systemLoggerBuilder.build(this::class.java)

  /**
   * withDefault makes getValue return an empty list for a unit with no providers instead of
   * throwing NoSuchElementException.
   */
  private val featureProviders = featureProviders.groupBy { it.unit }.withDefault { listOf() }

  init {
    for ((unit, providers) in this.featureProviders) {
      val providerDeclarations = providers.flatMap { provider ->
        provider.featureDeclarations.map { provider to it }
      }
      val providersByFeatureName = providerDeclarations.groupBy(
        keySelector = { it.second.name },
        valueTransform = { it.first },
      )
      // A name stays here when it is declared more than once within this unit, even twice by the
      // same provider.
      val duplicates = providersByFeatureName.filter { it.value.size > 1 }
      require(duplicates.isEmpty()) {
        """
            Some feature providers produce features with equal names for ML unit $unit

            Duplicates:
            ${
          duplicates.entries.joinToString("\n") { (name, providers) ->
            " - feature of $unit with name '$name' is declared by ${providers.map { it::class.java }}"
          }
        }

            !!! Solution: most likely you have just created one of the providers above.
            For your new providers, consider choosing different names for the features.

          """.trimIndent()
      }
    }
  }

  fun <T> getProvidersForUnit(unit: MLUnit<T>): Collection<FeatureProvider<T>> {
    @Suppress("UNCHECKED_CAST") // Providers are guaranteed to have consistent generic type
    return featureProviders.getValue(unit) as Collection<FeatureProvider<T>>
  }

  suspend fun <T> computeProvidedFeatures(instance: MLUnitInstance<T>, filter: FeatureFilter?): List<Feature> {
    val result = ArrayList<Feature>()
    for (provider in getProvidersForUnit(instance.mlUnit)) {
      val features =
        runCatching {
          with(provider) {
            instance.instance.computeFeatures(filter ?: FeatureFilter.ACCEPT_ALL)?.selectCompleteFeatureList(filter)
          }
        }.onFailure {
          // Rethrowing keeps coroutine cancellation working; swallowing it would let the loop go
          // on after the caller was cancelled.
          if (it is CancellationException) throw it
          logger.warn {
            "Could not run feature provider ${provider}:\n${it.stackTraceToString()}"
          }
        }.getOrNull() ?: listOf()
      result.addAll(features)
    }
    return result
  }
}
