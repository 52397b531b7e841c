/*
 * Returns, when invoked, the matching context entries over all context entries, e.g. 2/3 for token
 * a in [a, b, a], and 0.0 for an empty context.
 */
package com.jetbrains.ml.building.blocks.features

import kotlin.jvm.functions.Function0

class RecallLambda(private val instance: TokenInContext) : Function0<Double> {
    override operator fun invoke(): Double {
        val truePositives = instance.context.count { it == instance.token }
        val possiblePositives = instance.context.size
        return if (possiblePositives > 0) {
            truePositives.toDouble() / possiblePositives
        } else {
            0.0
        }
    }
}
