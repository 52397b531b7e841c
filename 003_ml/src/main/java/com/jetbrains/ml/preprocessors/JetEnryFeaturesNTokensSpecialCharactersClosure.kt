/*
 * Counts tokens of exactly one character that isSpecial accepts, passing the count to
 * normByTokens. A longer token such as "=>" never counts.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNTokensSpecialCharactersClosure : (InputStringInfo) -> Double {
    override fun invoke(strInfo: InputStringInfo): Double = strInfo.normByTokens(
        strInfo.tokens.count { it.length == 1 && strInfo.isSpecial(it[0]) }
    )
}
