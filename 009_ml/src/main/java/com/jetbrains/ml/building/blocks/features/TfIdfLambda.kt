/*
 * Defers the token's TF-IDF score against its context until invoked, delegating to
 * calculateTfIdfScore.
 */
package com.jetbrains.ml.building.blocks.features

import kotlin.jvm.functions.Function0

class TfIdfLambda(private val instance: TokenInContext): Function0<Double> {
    override operator fun invoke(): Double {
        return calculateTfIdfScore(instance.token, instance.context)
    }
}
