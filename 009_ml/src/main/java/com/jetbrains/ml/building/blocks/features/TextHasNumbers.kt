/*
 * True when any character is a digit; Char.isDigit also accepts non-ASCII Unicode digits.
 */
package com.jetbrains.ml.building.blocks.features

internal class TextHasNumbers(private val text: String) : () -> Boolean {
    override fun invoke(): Boolean = text.any { it.isDigit() }
}
