/*
 * Turns a token and its list of context strings into numeric features. Each declared feature gets
 * its own computation, registered with the filter, which either averages per-entry string
 * distances or counts exact matches of the token. The distance helpers below are shared with
 * TokenDistances, which applies them to a single pair. Two features delegate to the
 * TokenTermFrequency and TokenTfIdfScore function objects. An empty context yields an empty
 * feature list.
 */
package com.jetbrains.ml.tools.features

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureComputationPolicy
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.feature.FeatureProvider
import com.jetbrains.ml.api.feature.extractFeatureDeclarations
import kotlin.math.ln

/**
 * Provides token-related features based on distances and probabilities within a given context.
 *
 * This class computes various metrics such as Hamming distance, Jaccard
 * distance, Levenshtein distance, and token probability within the given context.
 */
object TokenAverageDistances : FeatureProvider<TokenInContext>() {
  /**
   * Holds the declarations this provider can emit; featureDeclarations is derived from these
   * properties by extractFeatureDeclarations.
   */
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
        // Share of exact matches: context ["a", "b", "a", "c"] with token "a" gives 2 / 4 = 0.5.
        val tokenCount = instance.context.count { token -> token == instance.token }
        tokenCount.toDouble() / instance.context.size
      }

      // Distance features with context
      features.addLazy(filter, Features.HAMMING) {
        // Entries whose length differs from the token are dropped, so token "ab" with context
        // ["ac", "abc"] averages only "ac" and gives 0.5. If no entry has the token's length, the
        // feature is null.
        val distances = instance.context.mapNotNull { contextLine -> hammingDistance(instance.token, contextLine) }
        if (distances.isEmpty()) null else distances.average()
      }

      features.addLazy(filter, Features.JACCARD) {
        instance.context.map { jaccardDistance(instance.token, it) }.average()
      }

      // levenshteinDistance returns an Int edit count per entry; average() turns those counts into
      // a Double mean.
      features.addLazy(filter, Features.LEVENSHTEIN) {
        instance.context.map { levenshteinDistance(instance.token, it) }.average()
      }

      // Precision and Recall within context
      features.addLazy(filter, Features.TOKEN_PRECISION) {
        val tp = instance.context.count { token -> token == instance.token }
        val fp = instance.context.size - tp
        // tp + fp always equals the context size, which is non-zero inside this branch, so the
        // value matches TOKEN_APPEARANCE_PROBABILITY.
        if (tp + fp > 0) tp.toDouble() / (tp + fp) else 0.0
      }

      features.addLazy(filter, Features.TOKEN_RECALL, TokenTermFrequency(instance))

      // TF-IDF score
      features.addLazy(filter, Features.TF_IDF_SCORE, TokenTfIdfScore(instance))
    }

    return features.toList()
  }

  override val featureComputationPolicy: FeatureComputationPolicy = FeatureComputationPolicy(true, true)
  override val featureDeclarations: List<FeatureDeclaration<*>> = extractFeatureDeclarations(Features)
}

/**
 * Computes term frequency times ln((1 + n) / (1 + documentFrequency)) plus 1, with
 * documentFrequency fixed at 1. For a context of 3 entries containing the token once, this is 1/3
 * × ln(4 / 2) + 1 ≈ 1.231. The term frequency divides by the context size, and the provider only
 * reaches this with a non-empty context.
 */
internal fun calculateTfIdfScore(token: String, context: List<String>): Double {
    // term frequency
    val termFrequency = context.count { it == token }.toDouble() / context.size

    // document frequency
    val documentFrequency = 0 + 1

    // TF-IDF score
    return termFrequency * ln((1 + context.size).toDouble() / (1 + documentFrequency)) + 1
}

/**
 * Returns the fraction of positions at which the characters differ, so "abc" against "abd" gives 1
 * / 3; null signals unequal lengths.
 */
internal fun hammingDistance(s1: String, s2: String): Double? {
    if (s1.length != s2.length) {
        // Hamming distance is only defined for strings of equal length
        return null
    }

    return s1.zip(s2).count { it.first != it.second }.toDouble() / s1.length
}

/**
 * Works on distinct characters and ignores order and repetition: "abc" against "bcd" shares {b, c}
 * out of {a, b, c, d}, giving 1 - 2 / 4 = 0.5.
 */
internal fun jaccardDistance(s1: String, s2: String): Double {
    val set1 = s1.toSet()
    val set2 = s2.toSet()
    val intersectionSize = set1.intersect(set2).size
    val unionSize = set1.union(set2).size
    return 1 - intersectionSize.toDouble() / unionSize
}

/**
 * Edit distance with unit costs for insertion, deletion and substitution. It keeps two rows of
 * lhs.length + 1 cells instead of a full matrix; for example, "ab" against "b" gives 1.
 */
internal fun levenshteinDistance(lhs: String, rhs: String): Int {
    val lhsLength = lhs.length
    val rhsLength = rhs.length

    // Row for an empty rhs prefix: turning the first i characters of lhs into an empty string
    // takes i deletions.
    var cost = Array(lhsLength + 1) { it }
    var newCost = Array(lhsLength + 1) { 0 }

    for (j in 1..rhsLength) {
        // Turning an empty lhs prefix into the first j characters of rhs takes j insertions.
        newCost[0] = j

        for (i in 1..lhsLength) {
            val match = if (lhs[i - 1] == rhs[j - 1]) 0 else 1

            val costReplace = cost[i - 1] + match
            val costInsert = cost[i] + 1
            val costDelete = newCost[i - 1] + 1

            newCost[i] = minOf(costInsert, costDelete, costReplace)
        }

        // Swapping reuses both arrays. After the swap, cost holds the row for rhs prefix j, and
        // the old row is overwritten on the next pass.
        val swap = cost
        cost = newCost
        newCost = swap
    }

    // If rhs is empty the loop never runs and this is lhs.length.
    return cost[lhsLength]
}
