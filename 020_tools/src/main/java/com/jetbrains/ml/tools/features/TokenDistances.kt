/*
 * Computes Hamming, Jaccard and Levenshtein distances between the two strings of a pair, using the
 * helpers defined beside TokenAverageDistances, with no averaging. Unlike that provider, it
 * reports Levenshtein as a raw Int. It also builds its declaration list by reflecting over
 * Features rather than calling extractFeatureDeclarations.
 */
package com.jetbrains.ml.tools.features

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureComputationPolicy
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureDeclarationsExtractor
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.feature.FeatureProvider
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * Computes distances between the two tokens of a pair.
 */
object TokenDistances : FeatureProvider<Pair<String, String>>() {

    object Features {
        val HAMMING: FeatureDeclaration<Double?> =
            FeatureDeclaration.double("hamming") { "Hamming distance between token and context entries" }.nullable()
        val JACCARD: FeatureDeclaration<Double> =
            FeatureDeclaration.double("jaccard") { "Jaccard distance between token and context entries" }
        val LEVENSHTEIN: FeatureDeclaration<Int> =
            FeatureDeclaration.int("levenshtein") { "Levenshtein distance between token and context entries" }
    }

    override fun computeFeatures(
        instance: Pair<String, String>,
        filter: FeatureFilter,
    ): List<Feature> = buildList {
        addLazy(filter, Features.HAMMING) {
            // Null when the two strings differ in length.
            hammingDistance(instance.first, instance.second)
        }

        addLazy(filter, Features.JACCARD) {
            jaccardDistance(instance.first, instance.second)
        }

        addLazy(filter, Features.LEVENSHTEIN) {
            levenshteinDistance(instance.first, instance.second)
        }
    }

    override val featureComputationPolicy: FeatureComputationPolicy = FeatureComputationPolicy(
        featuresPrivacyCheckRequired = true,
        explicitSelectionRequired = true,
    )

    // Collects the declarations held by the properties of [Features]; each property must match exactly one extractor
    override val featureDeclarations: List<FeatureDeclaration<*>> = run {
        val extractors = listOf(
            FeatureDeclarationsExtractor.ofProperty,
            FeatureDeclarationsExtractor.ofIterable,
            FeatureDeclarationsExtractor.ofMapValues,
        )
        // Each property is read reflectively, and its declared type's class is passed with the
        // value to every extractor; only non-null results count.
        Features::class.declaredMemberProperties.flatMap { property ->
            property.isAccessible = true
            val propertyValue = property.call(Features)
            val returnTypeClassifier = property.returnType.classifier
            if (returnTypeClassifier !is KClass<*>) {
                // Properties whose type is not a class, such as a type parameter, contribute
                // nothing.
                return@flatMap emptyList<FeatureDeclaration<*>>()
            }
            val extractedDeclarationsByExtractor = extractors.associateWith {
                it.extract(returnTypeClassifier, propertyValue)
            }
            val workedExtractors = extractedDeclarationsByExtractor.entries.filter { it.value != null }
            if (workedExtractors.isEmpty()) {
                // A property that no extractor recognises is skipped rather than rejected.
                return@flatMap emptyList<FeatureDeclaration<*>>()
            }
            // If two extractors accept the same property, an IllegalArgumentException is thrown
            // when this object is initialised.
            require(workedExtractors.size == 1) { "Ambiguous extraction of $property: $workedExtractors" }
            requireNotNull(workedExtractors.first().value)
        }
    }
}
