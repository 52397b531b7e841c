package com.jetbrains.ml.tools.features

/**
 * Returns true if the provided text contains at least one digit character.
 */
internal class TextHasNumbers(private val text: String) : Function0<Boolean> {
    /**
     * isDigit accepts any Unicode digit, not only ASCII 0-9.
     */
    override fun invoke(): Boolean = text.any { it.isDigit() }
}
