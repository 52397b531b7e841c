/*
 * Scans the string once, raising a depth counter on each '(' and lowering it on ')', and returns
 * the highest depth reached, so "(()" gives 2.
 */
package com.jetbrains.ml.preprocessors

import kotlin.math.max

internal object JetEnryFeaturesMaxNestedBracketsClosure : (InputStringInfo) -> Int {
  override fun invoke(strInfo: InputStringInfo): Int {
    var openCount = 0
    var maxDepth = 0
    for (c in strInfo.inputString) {
      if (c == '(') {
        maxDepth = max(maxDepth, ++openCount)
      } else if (c == ')') {
        --openCount
      }
    }
    return maxDepth
  }
}
