/*
 * Counts distinct special characters, since toSet drops repeats: "a++b-" gives 2. The count goes
 * to normByStr.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNUniqueSpecialCharactersClosure : (InputStringInfo) -> Double {
    override fun invoke(strInfo: InputStringInfo): Double {
        return strInfo.normByStr(strInfo.inputString.filter { strInfo.isSpecial(it) }.toSet().size)
    }
}
