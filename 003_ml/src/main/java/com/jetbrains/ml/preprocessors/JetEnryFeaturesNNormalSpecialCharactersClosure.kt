/*
 * Counts periods, commas, exclamation marks and question marks in the raw string and returns
 * normByStr of that count.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNNormalSpecialCharactersClosure : (InputStringInfo) -> Double {
  override fun invoke(strInfo: InputStringInfo): Double {
    val specialCharacters = setOf('.', ',', '!', '?')
    val countSpecialCharacters = strInfo.inputString.count { it in specialCharacters }
    return strInfo.normByStr(countSpecialCharacters)
  }
}
