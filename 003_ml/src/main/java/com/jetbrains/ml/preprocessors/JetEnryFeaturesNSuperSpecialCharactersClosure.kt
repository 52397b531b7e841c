/*
 * Counts characters from a fixed symbol set, with repeats, and passes the count to normByStr.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNSuperSpecialCharactersClosure : (InputStringInfo) -> Double {
    override fun invoke(strInfo: InputStringInfo): Double {
        // Unescaped, the set is the twelve characters $ | > < \ / ; & * % ~ #.
        val specials = "\$|><\\/;&*%~#"
        var cnt = 0
        strInfo.inputString.forEach {
            if (it in specials)
                cnt++
        }

        return strInfo.normByStr(cnt)
    }
}
