package com.jetbrains.ml.tools.features

/**
 * Computes the average length of words in a text. Returns 0.0 if the text has no words.
 */
internal class TextAvgWordLength(private val text: String) : Function0<Double> {
    /**
     * Leading whitespace adds an empty word to the divisor: " ab" gives 2 / 2 = 1.0.
     */
    override fun invoke(): Double {
        val words: List<String> = text.split("\\s+".toRegex())
        val total = words.sumOf { it.length }
        // Empty text splits into one empty string, giving 0 / 1 = 0.0.
        return if (words.isNotEmpty()) total.toDouble() / words.size else 0.0
    }
}
