/*
 * Gathers feature declarations from an object by reflection. Each declared member property of the
 * reified type is read, and every extractor is offered the property's class and value. A property
 * adds declarations only when exactly one extractor returns non-null; otherwise it adds nothing or
 * fails.
 */
package com.jetbrains.ml.api.feature

import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * Extracts feature declarations within all properties of a feature declaration container using introspection.
 * Makes declaring features cheaper.
 */
inline fun <reified T : Any> extractFeatureDeclarations(declarationContainer: T,
                                                        extractors: Collection<FeatureDeclarationsExtractor> =
                                                          listOf(FeatureDeclarationsExtractor.ofProperty,
                                                                 FeatureDeclarationsExtractor.ofIterable,
                                                                 FeatureDeclarationsExtractor.ofMapValues)): List<FeatureDeclaration<*>> {
  return (T::class.declaredMemberProperties.flatMap { property ->
    property.isAccessible = true
    // Setting isAccessible first lets private properties be read; the container is passed as the
    // call's receiver.
    val propertyValue = property.call(declarationContainer)
    val returnTypeClassifier = property.returnType.classifier
    // Properties typed by a type parameter have a non-KClass classifier and are skipped.
    if (returnTypeClassifier !is KClass<*>) return@flatMap emptyList()
    val extractedDeclarationsByExtractor = extractors.associateWith { it.extract(returnTypeClassifier, propertyValue) }
    // A null result means that extractor does not apply to this property.
    val workedExtractors = extractedDeclarationsByExtractor.entries.filter { it.value != null }
    // For example, if two extractors both return non-null for one property, extraction fails, so
    // extractors must not overlap.
    return@flatMap when (workedExtractors.size) {
      0 -> emptyList<FeatureDeclaration<*>>()
      1 -> {
        workedExtractors.first().value
               ?: throw IllegalArgumentException("Required value was null.")
      }
      else -> throw IllegalArgumentException("Ambiguous extraction of $property: $workedExtractors")
    }
  })
}
