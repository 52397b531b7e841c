package com.jetbrains.ml.tools.features

/**
 * Simple utility to compute the word count of a text.
 */
internal class TextNumWords(private val text: String) : Function0<Int> {
    /**
     * Empty text counts as 1, and leading whitespace adds an empty first word.
     */
    override fun invoke(): Int = text.split("\\s+".toRegex()).size
}
