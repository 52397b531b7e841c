/*
 * Counts distinct whitespace tokens, case- and punctuation-sensitive, so "Dog" and "dog." differ.
 */
package com.jetbrains.ml.building.blocks.features

internal class TextNumUniqueWords(private val text: String) : () -> Int {
    override fun invoke(): Int = text.split("\\s+".toRegex()).distinct().size
}
