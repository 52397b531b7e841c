/*
 * Counts tokens exactly equal to one of sixteen arithmetic, comparison or word operators, so "+="
 * is not counted; the count goes through normByTokens.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNCommonOperatorsClosure : (InputStringInfo) -> Double {
  override fun invoke(strInfo: InputStringInfo): Double {
    val operators = setOf("+", "=", "-", "*", "/", "%", "==", "!=", "<", "<=", ">", ">=", "and", "or", "not", "in")
    val countOperators = strInfo.tokens.count { it in operators }
    return strInfo.normByTokens(countOperators)
  }
}
