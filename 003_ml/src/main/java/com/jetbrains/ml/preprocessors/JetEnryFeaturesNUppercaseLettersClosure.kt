/*
 * Counts characters for which Char.isUpperCase is true, non-Latin capitals included, and passes
 * the total to normByStr.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNUppercaseLettersClosure : (InputStringInfo) -> Double {
    override fun invoke(strInfo: InputStringInfo): Double {
        var cnt = 0
        strInfo.inputString.forEach {
            cnt += if (it.isUpperCase()) 1 else 0
        }

        return strInfo.normByStr(cnt)
    }
}
