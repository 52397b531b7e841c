/*
 * Computes the Hamming, Jaccard and Levenshtein distances between the two strings of a pair,
 * adding each one lazily under the filter. Its declarations are gathered from the Features object
 * by reflection, and each property may be claimed by exactly one extractor.
 */
package com.jetbrains.ml.building.blocks.features

import com.jetbrains.ml.features.api.feature.Feature
import com.jetbrains.ml.features.api.feature.FeatureComputationPolicy
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import com.jetbrains.ml.features.api.feature.FeatureDeclarationsExtractor
import com.jetbrains.ml.features.api.feature.FeatureFilter
import com.jetbrains.ml.features.api.feature.FeatureProvider
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

object TokenDistances : FeatureProvider<Pair<String, String>>("token_distances") {
    object Features {
        val HAMMING = FeatureDeclaration.double("hamming") { "Hamming distance between token and context entries" }.nullable()

        val JACCARD = FeatureDeclaration.double("jaccard") { "Jaccard distance between token and context entries" }

        /**
         * An int here because a single pair yields a whole edit count, unlike the averaged double
         * variant.
         */
        val LEVENSHTEIN = FeatureDeclaration.int("levenshtein") { "Levenshtein distance between token and context entries" }
    }

    override suspend fun computeFeatures(instance: Pair<String, String>, filter: FeatureFilter): List<Feature> = buildList {
        // Null when the two strings differ in length.
        addLazy(filter, Features.HAMMING) { hammingDistance(instance.first, instance.second) }
        addLazy(filter, Features.JACCARD) { jaccardDistance(instance.first, instance.second) }
        addLazy(filter, Features.LEVENSHTEIN) { levenshteinDistance(instance.first, instance.second) }
    }

    override val featureComputationPolicy = FeatureComputationPolicy(true, true)

    // Collects the declarations held by the properties of Features; exactly one extractor may match a property
    override val featureDeclarations: List<FeatureDeclaration<*>> = run {
        val extractors = listOf(
            FeatureDeclarationsExtractor.ofProperty,
            FeatureDeclarationsExtractor.ofIterable,
            FeatureDeclarationsExtractor.ofMapValues,
        )
        Features::class.declaredMemberProperties.flatMap { property ->
            property.isAccessible = true
            // Features is an object, so it is passed as the receiver.
            val propertyValue = property.call(Features)
            val returnTypeClassifier = property.returnType.classifier
            // Properties whose type is not a class, such as a type parameter, contribute nothing.
            if (returnTypeClassifier !is KClass<*>) return@flatMap emptyList<FeatureDeclaration<*>>()
            val extractedDeclarationsByExtractor = extractors.associateWith { it.extract(returnTypeClassifier, propertyValue) }
            // A null result means the extractor does not apply to this property.
            val workedExtractors = extractedDeclarationsByExtractor.entries.filter { it.value != null }
            if (workedExtractors.isEmpty()) return@flatMap emptyList<FeatureDeclaration<*>>()
            // If two extractors claim a property, initialization fails instead of counting the
            // declarations twice.
            require(workedExtractors.size == 1) { "Ambiguous extraction of $property: $workedExtractors" }
            requireNotNull(workedExtractors.first().value)
        }
    }
}
