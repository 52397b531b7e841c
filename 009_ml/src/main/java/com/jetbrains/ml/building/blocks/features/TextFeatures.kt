/*
 * Turns a String into text statistics served as ML features under the provider name "text". The
 * feature declarations are properties of the nested Features object. featureDeclarations finds
 * them by reflection, and each property must match exactly one extractor. computeFeatures adds
 * each value through addLazy together with the caller's filter. Some values are computed in inline
 * lambdas and others by helper objects built from the instance.
 */
package com.jetbrains.ml.building.blocks.features

import com.jetbrains.ml.features.api.feature.Feature
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import com.jetbrains.ml.features.api.feature.FeatureDeclarationsExtractor
import com.jetbrains.ml.features.api.feature.FeatureFilter
import com.jetbrains.ml.features.api.feature.FeatureProvider
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

object TextFeatures : FeatureProvider<String>("text") {
    /**
     * featureDeclarations reads the declarations from this object's properties by reflection, so a
     * property added here is picked up without any other registration.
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
        val TEXT_COMPLEXITY =
            FeatureDeclaration.double("text_complexity") { "Complexity score of the text based on sentence length and word length" }
        val HAS_SPECIAL_CHARACTERS =
            FeatureDeclaration.boolean("has_special_characters") { "Whether the text contains special characters" }
        val VARIETY_SCORE =
            FeatureDeclaration.double("variety_score") { "Score indicating the variety of words used in the text" }
    }

    @Suppress("LocalVariableName")
    override val featureDeclarations: List<FeatureDeclaration<*>> = run {
        val extractors = listOf<FeatureDeclarationsExtractor<*, Any?>>(
            FeatureDeclarationsExtractor.ofProperty,
            FeatureDeclarationsExtractor.ofIterable,
            FeatureDeclarationsExtractor.ofMapValues,
        )

        val result = arrayListOf<FeatureDeclaration<*>>()
        // Reflection is run once, when this provider object is first initialised.
        for (property in Features::class.declaredMemberProperties) {
            // Making the property accessible lets private properties be read as well.
            property.isAccessible = true
            // Features is passed as the receiver because these are member properties of that
            // object.
            val _this = property.call(Features)
            val extractedDeclaration =
                when (val oType = property.returnType.classifier) {
                    // A classifier that is not a class, such as a type parameter, contributes no
                    // declarations.
                    !is KClass<*> -> emptyList()
                    else -> {
                        val eType = oType
                        // An extractor yields null when it does not apply to the property, so only
                        // non-null results mean a match.
                        val declarationsByExtractor = extractors.associateWith { it.extract(eType, _this) }
                        val nonEmptyItems = declarationsByExtractor.entries.filter { it.value != null }
                        when {
                            // A property that no extractor matches is skipped silently.
                            nonEmptyItems.isEmpty() -> emptyList()
                            else -> {
                                // Two or more matching extractors throw an
                                // IllegalArgumentException during initialisation.
                                require(nonEmptyItems.size == 1) { "Ambiguous extraction of $property: $nonEmptyItems" }
                                requireNotNull(nonEmptyItems.first().value)
                            }
                        }
                    }
                }
            result.addAll(extractedDeclaration)
        }
        result
    }


    override suspend fun computeFeatures(instance: String, filter: FeatureFilter): List<Feature> = buildList {
        addLazy(filter, Features.LENGTH) { instance.length }
        addLazy(filter, Features.NUM_WORDS, TextNumWords(instance))
        addLazy(filter, Features.AVG_WORD_LENGTH, TextAvgWordLength(instance))
        addLazy(filter, Features.NUM_SENTENCES, TextNumSentences(instance))
        addLazy(filter, Features.MAX_WORD_LENGTH, TextMaxWordLength(instance))
        addLazy(filter, Features.MIN_WORD_LENGTH, TextMinWordLength(instance))
        addLazy(filter, Features.HAS_NUMBERS, TextHasNumbers(instance))
        addLazy(filter, Features.NUM_UNIQUE_WORDS, TextNumUniqueWords(instance))
        addLazy(filter, Features.TEXT_COMPLEXITY, TextComplexity(instance))
        // Every character that is not a letter or digit counts, including spaces, so "hello world"
        // gives true.
        addLazy(filter, Features.HAS_SPECIAL_CHARACTERS) { instance.any { it.isLetterOrDigit().not() } }
        addLazy(filter, Features.VARIETY_SCORE) {
            // The text is split on runs of whitespace, so leading whitespace produces an empty
            // first token.
            val words = instance.split("\\s+".toRegex())
            // For "a b a" there are two distinct words out of three, giving about 0.667. An empty
            // string splits into [""], which gives 1.0, and the comparison is case-sensitive.
            words.distinct().size.toDouble() / words.size
        }
    }
}
