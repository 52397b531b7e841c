/*
 * Counts tokens whose lowercased form is in NATURAL_LANGUAGE_WORDS_LIST, so "The" and "the" score
 * alike. The count goes to normByTokens.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNTokensInNlListClosure : (InputStringInfo) -> Double {
    override fun invoke(strInfo: InputStringInfo): Double =
        strInfo.normByTokens(strInfo.tokens.count { it.lowercase() in JetEnryFeatures.NATURAL_LANGUAGE_WORDS_LIST })
}
