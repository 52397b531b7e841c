package com.jetbrains.ml.tools.features

/**
 * Counts sentence-like segments in a text by splitting on '.', '!' and '?'.
 * This is a simple heuristic and returns an Int count.
 */
internal class TextNumSentences(private val text: String) : Function0<Int> {
    /**
     * Empty text gives 1, and adjacent terminators each add a segment: "Wait?!" gives 3.
     */
    override fun invoke(): Int {
        // A trailing terminator adds an empty segment: "Hi. Bye." gives 3.
        return text.split("[.!?]".toRegex()).size
    }
}
