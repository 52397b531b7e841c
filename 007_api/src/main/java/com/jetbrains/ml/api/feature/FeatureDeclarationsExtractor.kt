package com.jetbrains.ml.api.feature

import kotlin.reflect.KClass

/**
 * Finds the feature declarations that a property holds; null when the property is not of its kind.
 */
fun interface FeatureDeclarationsExtractor {
  /**
   * None of the extractors below read classifier.
   */
  fun extract(classifier: KClass<*>, value: Any?): List<FeatureDeclaration<*>>?

  companion object {
    // Any value that is not a declaration gives null.
    val ofProperty = FeatureDeclarationsExtractor { _, value -> (value as? FeatureDeclaration<*>)?.let { listOf(it) } }

    val ofIterable = FeatureDeclarationsExtractor { _, value -> (value as? Iterable<*>)?.let { declarationsOrNull(it.toList()) } }

    val ofMapValues = FeatureDeclarationsExtractor { _, value -> (value as? Map<*, *>)?.let { declarationsOrNull(it.values.toList()) } }

    // Null unless every element is a declaration. An empty collection gives an empty list, not
    // null.
    private fun declarationsOrNull(values: List<*>): List<FeatureDeclaration<*>>? =
      values.filterIsInstance<FeatureDeclaration<*>>().takeIf { it.size == values.size }
  }
}
