package com.jetbrains.ml.tools.features

import kotlin.math.ln

/**
 * Treats the context as the only document, so the IDF term is ln((1 + n) / 2) and the score is at
 * least 1 for a non-empty context. With n = 3 and one match the score is 1/3 * ln 2 + 1 ≈ 1.23.
 */
internal fun calculateTfIdfScore(token: String, context: List<String>): Double {
    // term frequency
    val termFrequency = context.count { it == token }.toDouble() / context.size

    // document frequency
    val documentFrequency = 0 + 1

    // TF-IDF score
    return termFrequency * ln((1 + context.size).toDouble() / (1 + documentFrequency)) + 1
}

internal fun hammingDistance(s1: String, s2: String): Double? {
    if (s1.length != s2.length) {
        // Hamming distance is only defined for strings of equal length
        return null
    }

    // Mismatch count divided by length, so the result is in [0, 1]; two empty strings give NaN.
    return s1.zip(s2).count { it.first != it.second }.toDouble() / s1.length
}

/**
 * Compares sets of characters, ignoring order and repeats: "abc" vs "bcd" gives 1 - 2/4 = 0.5. Two
 * empty strings give NaN.
 */
internal fun jaccardDistance(s1: String, s2: String): Double {
    val set1 = s1.toSet()
    val set2 = s2.toSet()
    val intersectionSize = set1.intersect(set2).size
    val unionSize = set1.union(set2).size
    return 1 - intersectionSize.toDouble() / unionSize
}

internal fun levenshteinDistance(lhs: String, rhs: String): Int {
    val lhsLength = lhs.length
    val rhsLength = rhs.length

    // Only two rows are kept; cost[i] is the distance from the first i chars of lhs to the rhs
    // prefix seen so far.
    var cost = Array(lhsLength + 1) { it }
    var newCost = Array(lhsLength + 1) { 0 }

    for (j in 1..rhsLength) {
        newCost[0] = j

        for (i in 1..lhsLength) {
            val match = if (lhs[i - 1] == rhs[j - 1]) 0 else 1

            val costReplace = cost[i - 1] + match
            val costInsert = cost[i] + 1
            val costDelete = newCost[i - 1] + 1

            newCost[i] = minOf(costInsert, costDelete, costReplace)
        }

        // Swapping reuses the old row as scratch, so after the loop cost holds the last row. With
        // an empty rhs the result is lhs.length.
        val swap = cost
        cost = newCost
        newCost = swap
    }

    return cost[lhsLength]
}
