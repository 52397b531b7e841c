/*
 * Returns, when invoked, the share of context entries equal to the token, because both counts sum
 * to the context size; an empty context gives 0.0.
 */
package com.jetbrains.ml.building.blocks.features

import kotlin.jvm.functions.Function0

class PrecisionLambda(private val instance: TokenInContext): Function0<Double> {
    override operator fun invoke(): Double {
        val truePositives = instance.context.count { it == instance.token }
        val falsePositives = instance.context.size - truePositives
        return if (truePositives + falsePositives > 0) {
            truePositives.toDouble() / (truePositives + falsePositives)
        } else {
            0.0
        }
    }
}
