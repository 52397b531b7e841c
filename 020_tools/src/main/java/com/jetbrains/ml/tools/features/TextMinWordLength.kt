package com.jetbrains.ml.tools.features

/**
 * Finds the minimum word length in a text. Returns 0 for empty text.
 */
internal class TextMinWordLength(private val text: String) : Function0<Int> {
    override fun invoke(): Int {
        // Trailing whitespace also leaves an empty last element, because split keeps trailing
        // empty strings.
        val words: List<String> = text.split("\\s+".toRegex())
        // Leading whitespace makes an empty first element, so the minimum is 0.
        return words.minOfOrNull { it.length } ?: 0
    }
}
