package com.jetbrains.ml.tools.model.catboost.prediction

import kotlin.math.exp

/**
 * The probability of a logit: sigmoid(0) = 0.5 and sigmoid(2) ≈ 0.88.
 */
fun Double.sigmoid(): Double = 1.0 / (1 + exp(-this))
