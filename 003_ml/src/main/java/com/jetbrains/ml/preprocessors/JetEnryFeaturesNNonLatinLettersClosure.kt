/*
 * Counts letters whose lowercase form falls outside a–z, such as Cyrillic or accented letters, and
 * returns normByStr of that count.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNNonLatinLettersClosure : (InputStringInfo) -> Double {
  override fun invoke(strInfo: InputStringInfo): Double {
    val countNonLatinLetters =
      strInfo.inputString.count {
        it.isLetter() && it.lowercaseChar() !in 'a'..'z' && it !in 'A'..'Z'
      }
    return strInfo.normByStr(countNonLatinLetters)
  }
}
