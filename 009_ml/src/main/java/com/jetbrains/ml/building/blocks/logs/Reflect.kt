/*
 * Collects event fields from an object by reading each declared property through reflection and
 * letting each extractor try to interpret the value. A property contributes nothing when no
 * extractor applies, and more than one match is an error.
 */
package com.jetbrains.ml.building.blocks.logs

import com.jetbrains.ml.features.api.logs.EventField
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * Extracts [EventField]s from an object declared as a Kotlin class [declarationContainer] using Kotlin reflection.
 */
inline fun <reified T : Any> extractEventFields(
  declarationContainer: T,
  extractors: Collection<EventFieldExtractor> = listOf(
    EventFieldExtractor.ofProperty,
    EventFieldExtractor.ofIterable,
    EventFieldExtractor.ofMapValues
  ),
): List<EventField<*>> = T::class.declaredMemberProperties
  .flatMap { declaration ->
    declaration.isAccessible = true
    // Setting isAccessible first lets private properties be read as well.
    val declared = declaration.call(declarationContainer)

    val collection = when (val classifier = declaration.returnType.classifier) {
      // For example, a property typed by a type parameter has no KClass classifier.
      !is KClass<*> -> emptyList<EventField<*>>() // unsupported classifier
      else -> {
        // Every extractor is run on every property, and a null result means that extractor does
        // not apply.
        val extracted = extractors.associateWith { it.extract(classifier, declared) }
        val workedExtractors = extracted.entries.filter { it.value != null }

        when (workedExtractors.size) {
          0 -> emptyList() // unsupported kinds of declaration
          1 -> requireNotNull(workedExtractors.first().value)
          else -> throw IllegalArgumentException("Ambiguous extraction of $declaration: $workedExtractors")
        }
      }
    }

    collection
  }
