/*
 * Collects a task level's configuration (its own feature declarations, the units provided to it
 * and the units it shares as storages) and turns it into an MLTaskLevel in buildLevel. Callers
 * register with shared, provided and level before calling buildLevel. The two sets keep their
 * first-insertion order and ignore duplicates. useLevelFeaturesDeclaredIn only returns
 * declarations found by reflection and does not register them, so callers pass its result to level
 * themselves.
 */
package com.jetbrains.ml.task

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.FeatureDeclaration
import com.jetbrains.ml.feature.FeatureDeclarationsExtractor
import com.jetbrains.ml.feature.FeatureDeclarator
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

class MLTaskLevelConfigurator(private val levelUnit: MLUnit<Unit>) {
  /**
   * A list, so repeated declarations are kept in order, unlike the two sets below.
   */
  private val levelFeatures: MutableList<FeatureDeclaration<*>> = ArrayList()
  private val provided: MutableSet<MLUnit<*>> = LinkedHashSet()
  private val storages: MutableSet<MLUnit<*>> = LinkedHashSet()

  /**
   * Adds [MLUnit]s to the storages shared on this level.
   */
  fun shared(vararg storageName: MLUnit<*>): Boolean = storages.addAll(storageName)

  /**
   * Adds [MLUnit]s to the units provided to this level.
   */
  fun provided(vararg units: MLUnit<*>) = provided.addAll(units)

  fun level(vararg features: FeatureDeclaration<*>) = levelFeatures.addAll(features)

  /**
   * Collects feature declarations from the declared member properties of [obj],
   * using the single extractor that accepts each property.
   */
  inline fun <reified T : Any> useLevelFeaturesDeclaredIn(
    obj: T,
    extractors: Collection<FeatureDeclarationsExtractor> = listOf(
      FeatureDeclarationsExtractor.ofProperty,
      FeatureDeclarationsExtractor.ofIterable,
      FeatureDeclarationsExtractor.ofMapValues,
    )
  ): List<FeatureDeclaration<*>> {
    val result = mutableListOf<FeatureDeclaration<*>>()

    // Only properties declared in T itself are visited; each is made accessible first so private
    // ones can be read.
    T::class.declaredMemberProperties.forEach { field ->
      field.isAccessible = true

      val fieldValue = field.call(obj)
      val fieldValueClass = field.returnType.classifier

      result += when {
        // A type-parameter classifier is not a KClass, so such properties contribute nothing.
        fieldValueClass !is KClass<*> ->
          emptyList()

        else -> {
          val extractedDeclarationsByExtractor: Map<FeatureDeclarationsExtractor, List<FeatureDeclaration<*>>?> =
            extractors.associateWith { it.extract(fieldValueClass, fieldValue) }

          // An extractor returns null to decline a property; an empty list still counts as a
          // match. If ofProperty returns null and ofIterable returns an empty list, that empty
          // list is used; two non-null results make require throw IllegalArgumentException.
          val requiredDeclarations = extractedDeclarationsByExtractor.entries.filter { it.value != null }

          when {
            requiredDeclarations.isEmpty() -> emptyList()
            else -> {
              require(requiredDeclarations.size == 1) { "Ambiguous extraction of $field: $requiredDeclarations" }
              requireNotNull(requiredDeclarations.first().value)
            }
          }
        }
      }
    }

    return result
  }

  /**
   * Pairs levelUnit with the level's own features; registrations made before this call are
   * included.
   */
  internal fun buildLevel(): MLTaskLevel = MLTaskLevel(
    FeatureDeclarator.of(levelUnit, levelFeatures),
    provided, storages
  )
}
