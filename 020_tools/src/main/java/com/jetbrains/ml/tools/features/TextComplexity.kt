package com.jetbrains.ml.tools.features

/**
 * Combines the average word length and a sentence complexity score into a single value.
 */
internal class TextComplexity(private val text: String) : Function0<Double> {
    /**
     * Sums the average word length and the average number of space-separated
     * words per '.'-separated segment.
     */
    override fun invoke(): Double {
        // Punctuation counts toward word length. "Hello world. Hi 42!" averages 16 / 4 = 4.0 and
        // has segments of 2 and 3 parts, so it gives 6.5.
        val words: List<String> = text.split("\\s+".toRegex())

        val avgWordLength: Double = if (words.isNotEmpty()) {
            words.sumOf { it.length }.toDouble() / words.size.toDouble()
        } else {
            0.0
        }

        // Split on literal periods, then count space-separated parts of each segment
        val avgSentenceComplexity: Double = if (words.isNotEmpty()) {
            // Single spaces only, so the space after a period adds an empty part. "a b. c" gives
            // segments "a b" and " c", both size 2, so the average is 2.0.
            text.split(".").map { it.split(" ").size }.average()
        } else {
            0.0
        }

        // For "a b. c" this is 1.0 + 2.0 = 3.0.
        return avgWordLength + avgSentenceComplexity
    }
}
