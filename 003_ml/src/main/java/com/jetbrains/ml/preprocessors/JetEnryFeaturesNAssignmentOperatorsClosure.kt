/*
 * Counts every '=' character in the raw string, so "==" adds two, and returns normByStr of that
 * count.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNAssignmentOperatorsClosure : (InputStringInfo) -> Double {
  override fun invoke(strInfo: InputStringInfo): Double {
    val countAssignmentOperators = strInfo.inputString.count { it == '=' }
    return strInfo.normByStr(countAssignmentOperators)
  }
}
