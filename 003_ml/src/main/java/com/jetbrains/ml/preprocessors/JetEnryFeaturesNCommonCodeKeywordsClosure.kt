/*
 * Counts tokens found exactly in JetEnryFeatures.COMMON_KEYWORDS and returns normByTokens of that
 * count.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNCommonCodeKeywordsClosure : (InputStringInfo) -> Double {
  override fun invoke(strInfo: InputStringInfo): Double {
    val countKeywords = strInfo.tokens.count { it in JetEnryFeatures.COMMON_KEYWORDS }
    return strInfo.normByTokens(countKeywords)
  }
}
