/*
 * Counts tokens whose lowercased form is in COMMANDS_LIST and passes the count to normByTokens.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNWordsInCommandsListClosure : (InputStringInfo) -> Double {
    override fun invoke(strInfo: InputStringInfo): Double {
        return strInfo.normByTokens(strInfo.tokens.count { it.lowercase() in JetEnryFeatures.COMMANDS_LIST })
    }
}
