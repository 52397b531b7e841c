package com.jetbrains.ml.building.blocks.features

fun calculateTfIdfScore(token: String, context: List<String>): Double {
    // Empty context gives 0/0, so the score becomes NaN.
    val termFrequency = context.count { it == token }.toDouble() / context.size
    val documentFrequency = 1 
    // Document frequency is fixed at 1, so idf is ln((1+n)/2); token twice in 4 entries gives
    // 0.5*ln(2.5)+1 ≈ 1.46.
    return termFrequency * Math.log((1 + context.size).toDouble() / (1 + documentFrequency)) + 1
}

fun hammingDistance(s1: String, s2: String): Double? {
    // Two empty strings reach 0/0 and give NaN.
    if (s1.length != s2.length) return null
    return s1.zip(s2).count { it.first != it.second }.toDouble() / s1.length
}

// Jaccard distance
fun jaccardDistance(s1: String, s2: String): Double {
    val set1 = s1.toSet()
    val set2 = s2.toSet()
    val intersection = set1.intersect(set2).size
    val union = set1.union(set2).size
    // Two empty strings make the union empty and the result NaN.
    return 1.0 - (intersection.toDouble() / union.toDouble())
}

// Levenshtein distance
fun levenshteinDistance(lhs : String, rhs : String) : Int {
    val lhsLength = lhs.length
    val rhsLength = rhs.length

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

        // Swapping rows keeps cost as the finished row for the next pass.
        val swap = cost
        cost = newCost
        newCost = swap
    }

    return cost[lhsLength]
}
