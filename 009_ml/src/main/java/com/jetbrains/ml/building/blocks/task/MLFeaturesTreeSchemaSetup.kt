/*
 * Collects a level's features, providers and storages through DSL calls, then builds an
 * MLFeaturesTreeSchema from them with buildSchema. Features are kept in a list, so order and
 * repeats are preserved, while providers and storages are sets that ignore repeats. Each adding
 * method returns whether its collection changed. buildSchema should come after all additions.
 */
package com.jetbrains.ml.building.blocks.task

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.FeatureComputationPolicy
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import com.jetbrains.ml.features.api.feature.FeatureDeclarationsExtractor
import com.jetbrains.ml.features.api.feature.FeatureProvider
import com.jetbrains.ml.features.api.feature.storage.FeatureStorage
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

class MLFeaturesTreeSchemaSetup @FeaturesDSL internal constructor(
  private val levelUnit: MLUnit<Unit>
) {
  @PublishedApi
  internal val features = mutableListOf<FeatureDeclaration<*>>()
  private val providers = mutableSetOf<FeatureProvider<*>>()
  private val storages = mutableSetOf<FeatureStorage<*>>()

  /**
   * Fixed policy: filtered-out features are neither included nor treated as an error.
   */
  val featuresComputationPolicy = FeatureComputationPolicy(includeFilteredFeatures = false, failIfFilteredFeatures = false)

  fun features(vararg features: FeatureDeclaration<*>): Boolean = this.features.addAll(features)

  // Adds declarations found in the member properties of obj; each property must be accepted by at most one extractor
  @OptIn(ExperimentalStdlibApi::class)
  inline fun <reified T : Any> featuresDeclaredIn(
    obj: T,
    extractors: Collection<FeatureDeclarationsExtractor> = listOf(
      FeatureDeclarationsExtractor.ofProperty,
      FeatureDeclarationsExtractor.ofIterable,
      FeatureDeclarationsExtractor.ofMapValues
    )
  ): Boolean {
    val fromExtractedProperties = T::class.declaredMemberProperties
      .flatMap { prop ->
        prop.isAccessible = true
        val value = prop.call(obj)

        val propertyClassifier = prop.returnType.classifier
        // A type-parameter return type has no KClass and yields no features.
        if (propertyClassifier !is KClass<*>) return@flatMap listOf()

        // Every extractor is run on the property; a non-null result means it matched.
        val possibleExtractions = extractors.associateWith {
          with(it) { extract(propertyClassifier, value) }
        }
        val workedExtractions = possibleExtractions.entries
          .filter { (_, value) -> value != null }
        if (workedExtractions.isEmpty()) return@flatMap listOf()

        // Exactly one match returns its declarations; two or more throw.
        workedExtractions.singleOrNull()?.value
          ?: throw IllegalArgumentException("Ambiguous extraction of ${prop}: ${workedExtractions}")
      }

    return this.features.addAll(fromExtractedProperties)
  }

  fun featuresFromStorages(vararg storages: FeatureStorage<*>): Boolean {
    return this.storages.addAll(storages)
  }

  fun featuresFromProviders(vararg providers: FeatureProvider<*>): Boolean {
    return this.providers.addAll(providers)
  }

  /**
   * Hands over the collected list and sets together with the fixed policy.
   */
  internal fun buildSchema() =
    MLFeaturesTreeSchema(features, levelUnit, providers, storages, featuresComputationPolicy)
}
