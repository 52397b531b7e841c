package com.jetbrains.ml.tools.features

/**
 * Ratio of the number of distinct words to the total number of words.
 * Returns the ratio as a Double.
 */
internal class TextVarietyScore(private val text: String) : Function0<Double> {
    override fun invoke(): Double {
        // Leading whitespace adds an empty word: " a a" gives 2/3.
        val words = text.split("\\s+".toRegex())
        // split always returns at least one element, so the divisor is never zero; "a b a" gives
        // 2/3.
        return words.distinct().size.toDouble() / words.size
    }
}
