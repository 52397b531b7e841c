/*
 * Declares a fixed set of text features for strings and computes their values for a given string.
 * The declarations come from a reflective scan of the nested Features object, where each property
 * is offered to three extractors and exactly one must accept it. computeFeatures then adds one
 * value per declaration, passing the caller's filter to every addLazy call. Most values are built
 * by helper types from the instance, while length, special characters and variety are computed
 * inline.
 */
package com.jetbrains.ml.tools.features

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureDeclarationsExtractor
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.feature.FeatureProvider
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * Feature provider for text analysis, extracting basic linguistic features from strings.
 *
 * This provider computes metrics based on text length, word characteristics,
 * sentence structure, and character patterns.
 *
 */
object TextFeatures : FeatureProvider<String>() {

  // Collects the declarations of all properties of [Features] via reflection,
  // using the single extractor that recognizes each property's type.
  override val featureDeclarations: List<FeatureDeclaration<*>> = run {
    val extractors = listOf(
      FeatureDeclarationsExtractor.ofProperty,
      FeatureDeclarationsExtractor.ofIterable,
      FeatureDeclarationsExtractor.ofMapValues,
    )
    // declaredMemberProperties sees only properties declared directly in Features, so adding a
    // property there adds a declaration automatically; computeFeatures needs a matching entry by
    // hand.
    Features::class.declaredMemberProperties.flatMap { property ->
      property.isAccessible = true
      val value = property.call(Features)
      val classifier = property.returnType.classifier
      // A return type whose classifier is not a class, such as a type parameter, contributes no
      // declarations.
      if (classifier !is KClass<*>) {
        emptyList<FeatureDeclaration<*>>()
      }
      else {
        val workedExtractors = extractors
          .associateWith { e -> e.extract(classifier, value) }
          .entries.filter { it.value != null }
        // Properties that no extractor recognises are skipped silently rather than rejected.
        if (workedExtractors.isEmpty()) {
          emptyList<FeatureDeclaration<*>>()
        }
        else {
          // If two extractors both return a result, this throws IllegalArgumentException while the
          // object is being initialised.
          require(workedExtractors.size == 1) { "Ambiguous extraction of $property: $workedExtractors" }
          requireNotNull(workedExtractors.first().value)
        }
      }
    }
  }

  override fun computeFeatures(instance: String, filter: FeatureFilter): List<Feature> = buildList {
    addLazy(filter, Features.LENGTH) {
      // Counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as two.
      instance.length
    }
    addLazy(filter, Features.NUM_WORDS, TextNumWords(instance))
    addLazy(filter, Features.AVG_WORD_LENGTH, TextAvgWordLength(instance))
    addLazy(filter, Features.NUM_SENTENCES, TextNumSentences(instance))
    addLazy(filter, Features.MAX_WORD_LENGTH, TextMaxWordLength(instance))
    addLazy(filter, Features.MIN_WORD_LENGTH, TextMinWordLength(instance))
    addLazy(filter, Features.HAS_NUMBERS, TextHasNumbers(instance))
    addLazy(filter, Features.NUM_UNIQUE_WORDS, TextNumUniqueWords(instance))
    addLazy(filter, Features.TEXT_COMPLEXITY, TextComplexity(instance))
    addLazy(filter, Features.HAS_SPECIAL_CHARACTERS) {
      // Spaces and punctuation both count, so "a b" is true; an empty string gives false.
      instance.any { !it.isLetterOrDigit() }
    }
    addLazy(filter, Features.VARIETY_SCORE) {
      // An empty string splits into one empty word, so the divisor is never zero; leading
      // whitespace also adds an empty word.
      val words = instance.split(Regex("\\s+"))
      // Example: "a b a" gives 3 words with 2 distinct, so 2 / 3 ≈ 0.667.
      words.distinct().size.toDouble() / words.size
    }

  }

  /**
   * Container for the specific feature declarations provided by [TextFeatures].
   */
  object Features {
    val LENGTH = FeatureDeclaration.int("length") { "Text length" }
    val NUM_WORDS = FeatureDeclaration.int("num_words") { "Number of words in the text" }
    val AVG_WORD_LENGTH = FeatureDeclaration.double("avg_word_length") { "Average word length in the text" }
    val NUM_SENTENCES = FeatureDeclaration.int("num_sentences") { "Number of sentences in the text" }
    val MAX_WORD_LENGTH = FeatureDeclaration.int("max_word_length") { "Maximum word length in the text" }
    val MIN_WORD_LENGTH = FeatureDeclaration.int("min_word_length") { "Minimum word length in the text" }
    val HAS_NUMBERS = FeatureDeclaration.boolean("has_numbers") { "Whether the text contains numbers" }
    val NUM_UNIQUE_WORDS = FeatureDeclaration.int("num_unique_words") { "Number of unique words in the text" }
    val TEXT_COMPLEXITY = FeatureDeclaration.double("text_complexity") {
      "Complexity score of the text based on sentence length and word length"
    }
    val HAS_SPECIAL_CHARACTERS = FeatureDeclaration.boolean("has_special_characters") {
      "Whether the text contains special characters"
    }
    val VARIETY_SCORE = FeatureDeclaration.double("variety_score") {
      "Score indicating the variety of words used in the text"
    }
  }
}
