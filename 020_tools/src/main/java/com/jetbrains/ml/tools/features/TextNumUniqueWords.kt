package com.jetbrains.ml.tools.features

/**
 * Returns the number of unique words in the provided text.
 */
internal class TextNumUniqueWords(private val text: String) : Function0<Int> {
    override fun invoke(): Int {
        // Empty text counts one unique word, the empty string.
        val words = text.split("\\s+".toRegex())
        // Case-sensitive, and punctuation stays attached: "Hi hi." gives 2.
        return words.distinct().size
    }
}
