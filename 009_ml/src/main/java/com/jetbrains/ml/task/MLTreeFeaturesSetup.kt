/*
 * Collects the features of one tree level over repeated calls: explicit declarations, units from
 * providers and storages, and declarations read by reflection from an object's properties.
 * buildLevelFeatures hands the gathered collections to an MLTreeFeatures. featuresDeclaredIn only
 * returns what it finds, so its result must be passed to features to be included.
 */
package com.jetbrains.ml.task

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.FeatureDeclaration
import com.jetbrains.ml.feature.FeatureDeclarationsExtractor
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

public class MLTreeFeaturesSetup(
  private val levelUnit: MLUnit<Unit>
) {
  private val levelFeatures = mutableListOf<FeatureDeclaration<*>>()

  private val provided = mutableSetOf<MLUnit<*>>()

  private val storages = mutableSetOf<MLUnit<*>>()

  public fun features(
    vararg features: FeatureDeclaration<*>
  ): Boolean {
    // Returns false only when no declarations are passed, and duplicates are kept.
    return levelFeatures.addAll(features)
  }

  public inline fun <reified T : Any> featuresDeclaredIn(
    obj: T,
    extractors: Collection<FeatureDeclarationsExtractor> = listOf(
      FeatureDeclarationsExtractor.ofProperty,
      FeatureDeclarationsExtractor.ofIterable,
      FeatureDeclarationsExtractor.ofMapValues
    )
  ): List<FeatureDeclaration<*>> {
    // Uses the reified static type T and only its own declared properties, so properties inherited
    // from superclasses are not read.
    return T::class.declaredMemberProperties.flatMap {
      it.isAccessible = true
      val propertyValue = it.call(obj)

      val returnTypeClassifier = it.returnType.classifier

      // A property typed by a type parameter has no class for the extractors to match, so it
      // yields nothing.
      if (returnTypeClassifier !is KClass<*>) {
        return@flatMap emptyList()
      }

      val extractedDeclarationsByExtractor =
        extractors.associateWith { extractor -> extractor.extract(returnTypeClassifier, propertyValue) }
      val workedExtractors = extractedDeclarationsByExtractor.entries.filter { (_, value) -> value != null }
      if (workedExtractors.isEmpty()) {
        return@flatMap emptyList()
      }
      // Exactly one extractor must recognize the property
      require(workedExtractors.size == 1) { "Ambiguous extraction of $it: $workedExtractors" }
      requireNotNull(workedExtractors.first().value)
    }
  }

  public fun featuresFromStorage(
    vararg storageName: MLUnit<*>
  ): Boolean {
    // A set, so repeated units are ignored, and false means every unit passed was already present.
    return storages.addAll(storageName)
  }

  public fun featuresFromProvider(
    vararg units: MLUnit<*>
  ): Boolean {
    return provided.addAll(units)
  }

  internal fun buildLevelFeatures(): MLTreeFeatures {
    return MLTreeFeatures(
      levelFeatures,
      levelUnit,
      provided,
      storages
    )
  }
}
