/*
 * Counts round, square, curly and angle bracket characters in the raw string and returns normByStr
 * of the count.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNBracketsClosure : (InputStringInfo) -> Double {
  override fun invoke(strInfo: InputStringInfo): Double {
    val brackets = "()[]{}<>"
    val countBrackets = strInfo.inputString.count { it in brackets }
    return strInfo.normByStr(countBrackets)
  }
}
