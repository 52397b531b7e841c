/*
 * Counts tokens made only of digits, so "42" counts but "3.14" or "-1" does not; result via
 * normByTokens.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNNumericLiteralsClosure : (InputStringInfo) -> Double {
  override fun invoke(strInfo: InputStringInfo): Double {
    val countNumericLiterals = strInfo.tokens.count { it.all { c -> c.isDigit() } }
    return strInfo.normByTokens(countNumericLiterals)
  }
}
