/*
 * Adds every '-' to the non-overlapping "--" matches, so "---" scores 3 + 1 = 4, then returns
 * normByStr of the sum.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNDashClosure : (InputStringInfo) -> Double {
  override fun invoke(strInfo: InputStringInfo): Double {
    val countSingleDash = strInfo.inputString.count { it == '-' }
    val countDoubleDash = "--".toRegex().findAll(strInfo.inputString).count()
    return strInfo.normByStr(countSingleDash + countDoubleDash)
  }
}
