/*
 * Collects EventField values from each declared member property of an object by running every
 * extractor on the property's class and value.
 */
package com.jetbrains.ml.tools.logs

import com.jetbrains.ml.api.logs.EventField
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

inline fun <reified T : Any> extractEventFields(
  declarationContainer: T,
  extractors: Collection<EventFieldExtractor> =
    listOf(
      EventFieldExtractor.ofProperty,
      EventFieldExtractor.ofIterable,
      EventFieldExtractor.ofMapValues,
    ),
): List<EventField<*>> =
  T::class.declaredMemberProperties.flatMap { property ->
    property.isAccessible = true
    val propertyValue = property.call(declarationContainer)
    val returnTypeClassifier = property.returnType.classifier
    // Properties whose type has no KClass classifier, such as a type parameter, contribute
    // nothing.
    if (returnTypeClassifier !is KClass<*>) {
      emptyList()
    } else {
      val extractedDeclarationsByExtractor = extractors.associateWith { it.extract(returnTypeClassifier, propertyValue) }
      // A null result means that extractor does not apply to this property.
      val workedExtractors = extractedDeclarationsByExtractor.entries.filter { it.value != null }
      when {
        workedExtractors.isEmpty() -> emptyList()
        // Exactly one extractor may match; none gives no fields, and two or more throw.
        workedExtractors.size == 1 -> requireNotNull(workedExtractors.first().value)
        else -> throw IllegalArgumentException("Ambiguous extraction of $property: $workedExtractors")
      }
    }
  }
