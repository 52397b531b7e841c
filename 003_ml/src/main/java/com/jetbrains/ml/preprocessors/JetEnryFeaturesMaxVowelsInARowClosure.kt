/*
 * Returns the length of the longest run of consecutive ASCII vowels in either case; any other
 * character, including 'y' or accented vowels, resets the run to zero.
 */
package com.jetbrains.ml.preprocessors

import kotlin.math.max

internal object JetEnryFeaturesMaxVowelsInARowClosure : (InputStringInfo) -> Int {
  override fun invoke(strInfo: InputStringInfo): Int {
    val vowels = setOf('a', 'e', 'i', 'o', 'u', 'A', 'E', 'I', 'O', 'U')

    var maxCount = 0
    var currentCount = 0
    for (c in strInfo.inputString) {
      if (c in vowels) {
        currentCount++
        maxCount = max(maxCount, currentCount)
      } else {
        currentCount = 0
      }
    }
    return maxCount
  }
}
