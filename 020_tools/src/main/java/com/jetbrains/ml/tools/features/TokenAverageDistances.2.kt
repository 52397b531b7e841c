package com.jetbrains.ml.tools.features

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureComputationPolicy
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.feature.FeatureProvider

/**
 * Provides token-related features based on distances and probabilities within a given context.
 *
 * This class computes various metrics such as Hamming distance, Jaccard
 * distance, Levenshtein distance, and token probability within the given context.
 */
object TokenAverageDistances : FeatureProvider<TokenInContext>() {
  object Features {
    val TOKEN_APPEARANCE_PROBABILITY: FeatureDeclaration<Double> = FeatureDeclaration.double("token_appearance_probability") { "Probability of token appearance in the context" }
    val HAMMING: FeatureDeclaration<Double?> = FeatureDeclaration.double("hamming") { "Hamming distance between token and context entries" }.nullable()
    val JACCARD: FeatureDeclaration<Double> = FeatureDeclaration.double("jaccard") { "Jaccard distance between token and context entries" }
    val LEVENSHTEIN: FeatureDeclaration<Double> = FeatureDeclaration.double("levenshtein") { "Levenshtein distance between token and context entries" }
    val TOKEN_PRECISION: FeatureDeclaration<Double> = FeatureDeclaration.double("token_precision") { "Precision of the token within the context" }
    val TOKEN_RECALL: FeatureDeclaration<Double> = FeatureDeclaration.double("token_recall") { "Recall of the token within the context" }
    val TF_IDF_SCORE: FeatureDeclaration<Double> = FeatureDeclaration.double("tf_idf_score") { "TF-IDF score of the token within the context" }
  }

  override fun computeFeatures(instance: TokenInContext, filter: FeatureFilter): List<Feature> {
    val features = mutableListOf<Feature>()

    // Features are only computed for a non-empty context
    if (instance.context.isNotEmpty()) {
      // Token probability in context (TOKEN_APPEARANCE_PROBABILITY)
      features.addLazy(filter, Features.TOKEN_APPEARANCE_PROBABILITY) {
        val tokenCount = instance.context.count { token -> token == instance.token }
        // Share of context entries equal to the token, e.g. 2 matches in 5 entries give 0.4.
        tokenCount.toDouble() / instance.context.size
      }

      // Distance features with context
      features.addLazy(filter, Features.HAMMING) {
        // hammingDistance can give null for an entry, and such entries are left out of the mean
        // instead of counting as zero.
        val distances = instance.context.mapNotNull { contextLine -> hammingDistance(instance.token, contextLine) }
        // If no entry yields a distance, the feature is null, which is why HAMMING is declared
        // nullable.
        if (distances.isEmpty()) null else distances.average()
      }

      features.addLazy(filter, Features.JACCARD) {
        // Averages over every entry; the non-empty guard keeps average() from returning NaN.
        instance.context.map { jaccardDistance(instance.token, it) }.average()
      }

      features.addLazy(filter, Features.LEVENSHTEIN) {
        // Mean edit distance over all entries, e.g. distances 1 and 3 give 2.0.
        instance.context.map { levenshteinDistance(instance.token, it) }.average()
      }

      // Precision and Recall within context
      features.addLazy(filter, Features.TOKEN_PRECISION) {
        val tp = instance.context.count { token -> token == instance.token }
        val fp = instance.context.size - tp
        // tp + fp always equals the context size, so inside the non-empty guard this equals
        // TOKEN_APPEARANCE_PROBABILITY.
        if (tp + fp > 0) tp.toDouble() / (tp + fp) else 0.0
      }

      features.addLazy(filter, Features.TOKEN_RECALL) {
        computeTokenRecall(instance)
      }

      // TF-IDF score
      features.addLazy(filter, Features.TF_IDF_SCORE) {
        computeTfIdfScore(instance)
      }
    }

    return features.toList()
  }

  override val featureComputationPolicy: FeatureComputationPolicy = FeatureComputationPolicy(true, true)
  override val featureDeclarations: List<FeatureDeclaration<*>> = extractFeatureDeclarations(Features)
}
