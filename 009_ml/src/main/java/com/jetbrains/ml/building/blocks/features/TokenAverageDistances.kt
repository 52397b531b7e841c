/*
 * Defines string distances, a TF-IDF score and a provider that compares one token with every entry
 * of its context. computeFeatures adds each feature lazily under the filter, averaging per-entry
 * distances and adding frequency-based scores. It produces no features for an empty context.
 */
package com.jetbrains.ml.building.blocks.features

import com.jetbrains.ml.features.api.feature.Feature
import com.jetbrains.ml.features.api.feature.FeatureComputationPolicy
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import com.jetbrains.ml.features.api.feature.FeatureDeclarationsExtractor
import com.jetbrains.ml.features.api.feature.FeatureFilter
import com.jetbrains.ml.features.api.feature.FeatureProvider

/**
 * Document frequency is fixed at 1, so the score is tf * ln((1 + n) / 2) + 1; for token a in [a,
 * b, a, c], tf = 0.5 and the score is about 1.458. An empty context divides 0.0 by 0 and yields
 * NaN.
 */
fun calculateTfIdfScore(token: String, context: List<String>): Double {
    val termFrequency = context.count { it == token }.toDouble() / context.size
    val documentFrequency = 1 
    return termFrequency * Math.log((1 + context.size).toDouble() / (1 + documentFrequency)) + 1
}

/**
 * Fraction of positions whose characters differ, e.g. "abcd" vs "abed" gives 0.25; different
 * lengths give null.
 */
fun hammingDistance(s1: String, s2: String): Double? {
    if (s1.length != s2.length) return null
    return s1.zip(s2).count { it.first != it.second }.toDouble() / s1.length
}

// Jaccard distance
fun jaccardDistance(s1: String, s2: String): Double {
    // Uses sets of distinct characters, so order and repeats are ignored: "abc" vs "bcd" share 2
    // of 4 characters, giving 0.5.
    val set1 = s1.toSet()
    val set2 = s2.toSet()
    val intersection = set1.intersect(set2).size
    val union = set1.union(set2).size
    return 1.0 - (intersection.toDouble() / union.toDouble())
}

// Levenshtein distance
fun levenshteinDistance(lhs : String, rhs : String) : Int {
    val lhsLength = lhs.length
    val rhsLength = rhs.length

    // cost[i] is the distance from the first i characters of lhs to the rhs prefix processed so
    // far, starting at i deletions.
    var cost = Array(lhsLength + 1) { it }
    var newCost = Array(lhsLength + 1) { 0 }

    for (j in 1..rhsLength) {
        newCost[0] = j

        for (i in 1..lhsLength) {
            val match = if (lhs[i - 1] == rhs[j - 1]) 0 else 1

            val costReplace = cost[i - 1] + match
            val costInsert = cost[i] + 1
            val costDelete = newCost[i - 1] + 1

            // Cheapest of substitution or free match, insertion and deletion; "kitten" vs
            // "sitting" ends at 3.
            newCost[i] = minOf(costInsert, costDelete, costReplace)
        }

        // Swapping reuses two rows, and cost then holds the finished row, so the result is read
        // from cost; an empty rhs returns lhsLength from the first row.
        val swap = cost
        cost = newCost
        newCost = swap
    }

    return cost[lhsLength]
}

/**
 * Compares a single token against all tokens of its context and adds the token's TF-IDF score.
 */
object TokenAverageDistances : FeatureProvider<TokenInContext>(id = "token_avg_distances") {
  object Features {
    val TOKEN_APPEARANCE_PROBABILITY =
      FeatureDeclaration.double("token_appearance_probability") { "Probability of token appearance in the context" }
    val HAMMING = FeatureDeclaration.double("hamming") { "Hamming distance between token and context entries" }.nullable()
    val JACCARD = FeatureDeclaration.double("jaccard") { "Jaccard distance between token and context entries" }
    val LEVENSHTEIN = FeatureDeclaration.double("levenshtein") { "Levenshtein distance between token and context entries" }
    val TOKEN_PRECISION = FeatureDeclaration.double("token_precision") { "Precision of the token within the context" }
    val TOKEN_RECALL = FeatureDeclaration.double("token_recall") { "Recall of the token within the context" }
    val TF_IDF_SCORE = FeatureDeclaration.double("tf_idf_score") { "TF-IDF score of the token within the context" }
  }

  override suspend fun computeFeatures(instance: TokenInContext, filter: FeatureFilter): List<Feature> {
    return buildList {
      // With an empty context the averages and ratios would be NaN, so nothing is emitted.
      if (instance.context.isNotEmpty()) {
        addLazy(filter, Features.TOKEN_APPEARANCE_PROBABILITY) {
          val tokenCount = instance.context.count { it == instance.token }
          tokenCount.toDouble() / instance.context.size
        }
        // Only entries as long as the token count; if none are, the value is null, which the
        // nullable declaration permits.
        addLazy(filter, Features.HAMMING) {
          val hammingDistances = instance.context.map { hammingDistance(instance.token, it) }
          hammingDistances.filterNotNull().takeIf { it.isNotEmpty() }?.average()
        }
        addLazy(filter, Features.JACCARD) {
          val jaccardDistances = instance.context.map { jaccardDistance(instance.token, it) }
          jaccardDistances.average()
        }
        addLazy(filter, Features.LEVENSHTEIN) {
          val levenshteinDistances = instance.context.map { levenshteinDistance(instance.token, it) }
          levenshteinDistances.average()
        }
        addLazy(filter, Features.TOKEN_PRECISION) { tokenPrecision(instance) }
        addLazy(filter, Features.TOKEN_RECALL) { tokenRecall(instance) }
        addLazy(filter, Features.TF_IDF_SCORE) { tfIdfScore(instance) }
      }
    }
  }

  override val featureComputationPolicy = FeatureComputationPolicy(
    canBeComputedIndependently = true,
    canBeComputedAdditively = true
  )

  override val featureDeclarations: List<FeatureDeclaration<*>> =
    FeatureDeclarationsExtractor.extractFeatureDeclarations(Features)
}
