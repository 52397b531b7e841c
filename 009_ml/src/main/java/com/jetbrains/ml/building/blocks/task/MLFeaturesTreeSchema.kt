/*
 * Describes one level of a feature tree: the level's own declared features under levelUnit, plus
 * the providers and storages that supply features for other units. The raw provider and storage
 * sets are wrapped once into FeatureProviderSet and FeatureStorageSet. Unit sets are fixed at
 * construction, while featureDeclarations is rebuilt from the level list and both wrapped sets on
 * every access.
 */
package com.jetbrains.ml.building.blocks.task

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.FeatureComputationPolicy
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import com.jetbrains.ml.features.api.feature.FeatureDeclarator
import com.jetbrains.ml.features.api.feature.FeatureProvider
import com.jetbrains.ml.features.api.feature.FeatureProviderSet
import com.jetbrains.ml.features.api.feature.storage.FeatureStorage
import com.jetbrains.ml.features.api.feature.storage.FeatureStorageSet

class MLFeaturesTreeSchema @OptIn(FeaturesDSL::class) internal constructor(
  val levelFeatures: List<FeatureDeclaration<*>>,
  val levelUnit: MLUnit<Unit>,
  providers: Set<FeatureProvider<*>>,
  storages: Set<FeatureStorage<*>>,
  val computationPolicy: FeatureComputationPolicy
) {

  val providers = FeatureProviderSet(providers)
  val storages = FeatureStorageSet(storages)

  /**
   * The constructor parameter shadows the property here, so this maps the raw provider set, and
   * toSet drops providers that share a unit.
   */
  val unitsOfProviders = providers.map { it.unit }.toSet()
  /**
   * levelUnit is always present, and a unit used by both a provider and a storage appears once.
   */
  val units: Set<MLUnit<*>> = (providers.map { it.unit } + storages.map { it.unit } + levelUnit).toSet()

  /**
   * Exposes the level's own features through the same declarator interface, with every getter
   * reading this schema's values.
   */
  val levelFeaturesDeclarator: FeatureDeclarator<Unit> = object : FeatureDeclarator<Unit> {
    override val unit: MLUnit<Unit>
      get() = levelUnit
    override val featureDeclarations: List<FeatureDeclaration<*>>
      get() = levelFeatures
    override val featureComputationPolicy: FeatureComputationPolicy
      get() = computationPolicy
  }

  /**
   * In the `+` chain, later maps win on a shared key: provider declarations replace storage ones,
   * which replace the levelUnit entry.
   */
  val featureDeclarations : Map<MLUnit<*>, List<FeatureDeclaration<*>>>
    get() = (
            mapOf(
              levelUnit to levelFeatures,
            ) + storages.featureDeclarations + providers.featureDeclarations
            )

  /**
   * Lists units per wrapped set without deduplication, for diagnostic messages.
   */
  internal fun reportUnits(): String {
    return "{${levelUnit}, providers=${providers.providers.map { it.unit }}, storages=${storages.storages.map { it.unit }}}"
  }


}
