/*
 * Function object that runs calculateTfIdfScore on its TokenInContext when invoked, used for
 * TF_IDF_SCORE.
 */
package com.jetbrains.ml.tools.features

internal class TokenTfIdfScore(private val instance: TokenInContext) : () -> Double {
    override fun invoke(): Double {
        return calculateTfIdfScore(instance.token, instance.context)
    }
}
