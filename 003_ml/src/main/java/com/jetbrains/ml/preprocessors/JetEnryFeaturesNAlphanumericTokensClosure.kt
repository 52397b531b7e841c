/*
 * Counts tokens holding at least one letter and at least one digit, such as "x1", and returns
 * normByTokens of that count.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNAlphanumericTokensClosure : (InputStringInfo) -> Double {
  override fun invoke(strInfo: InputStringInfo): Double {
    val countNAlphanumericTokens =
      strInfo.tokens.count {
        it.any { c -> c.isLetter() } && it.any { c -> c.isDigit() }
      }

    return strInfo.normByTokens(countNAlphanumericTokens)
  }
}
