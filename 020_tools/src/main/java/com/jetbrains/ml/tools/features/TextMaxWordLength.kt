package com.jetbrains.ml.tools.features

/**
 * Finds the maximum word length in a text. Returns 0 for empty text.
 */
internal class TextMaxWordLength(private val text: String) : Function0<Int> {
    override fun invoke(): Int {
        // Punctuation counts toward length: "Hi there!" gives 6.
        val words: List<String> = text.split("\\s+".toRegex())
        // The list always holds at least one element, so empty text yields 0.
        return words.maxOfOrNull { it.length } ?: 0
    }
}
