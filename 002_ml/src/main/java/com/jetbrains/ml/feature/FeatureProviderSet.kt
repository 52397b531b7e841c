/*
 * Groups providers by the unit they serve and computes features for unit instances, one concurrent
 * coroutine per instance, returning a map keyed by instance. Each instance's providers run in
 * order, and their results pass through FeatureDeclarator selection.
 */
package com.jetbrains.ml.feature

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class FeatureProviderSet(
  val providers: Collection<FeatureProvider<*>>
) {
  /**
   * The grouping is rebuilt on every call, and providers sharing a unit keep their collection
   * order.
   */
  private fun providersMap() = providers.groupBy { it.unit }

  val featureDeclarations: Map<MLUnit<*>, List<FeatureDeclaration<*>>>
    get() = providersMap().mapValues { it.value.flatMap { p -> p.featureDeclarations } }

  suspend fun computeFeatures(
    units: MLUnitsMap,
    filters: FeatureFilterMap,
    requireCompleteness: Boolean
  ): Map<MLUnitInstance<*>, List<Feature>> {
    // coroutineScope waits for every async child, and a failure in one cancels the others.
    return coroutineScope {
      units.instances.map { instance ->
        instance to async {
          computeFeatures(instance, filters[instance.unit], requireCompleteness)
        }
      }.map {  (instance, value) ->
        instance to value.await()
      }.toMap()
    }
  }

  suspend fun <T : Any> computeFeatures(
    instance: MLUnitInstance<T>,
    filter: FeatureFilter,
    requireCompleteness: Boolean
  ): List<Feature> {
    val features = mutableListOf<Feature>()
    // A unit with no providers yields an empty list.
    for (provider in providersMap()[instance.unit] ?: emptyList()) {
      @Suppress("UNCHECKED_CAST")
      provider as FeatureProvider<T>
      // Providers that return no result are skipped
      val providerFeatures = provider.computeFeatures(instance.instance, filter) ?: continue
      features += FeatureDeclarator.selectFeatureList(provider, providerFeatures, filter, requireCompleteness)
    }
    return features
  }
}
