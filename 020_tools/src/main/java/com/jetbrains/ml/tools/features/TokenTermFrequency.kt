/*
 * Function object returning the share of context entries equal to the token; TokenAverageDistances
 * uses it for TOKEN_RECALL.
 */
package com.jetbrains.ml.tools.features

internal class TokenTermFrequency(private val instance: TokenInContext) : () -> Double {
    override fun invoke(): Double {
        val truePositives = instance.context.count { it == instance.token }
        val possiblePositives = instance.context.size
        // An empty context returns 0.0 instead of dividing by zero.
        return if (possiblePositives > 0) truePositives.toDouble() / possiblePositives else 0.0
    }
}
