/*
 * Counts every character that isSpecial accepts, counting each repeat, and passes the total to
 * normByStr.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNSpecialCharactersClosure : (InputStringInfo) -> Double {
    override fun invoke(strInfo: InputStringInfo): Double {
        var cnt = 0
        strInfo.inputString.forEach {
            if (strInfo.isSpecial(it))
                cnt++
        }

        return strInfo.normByStr(cnt)
    }
}
