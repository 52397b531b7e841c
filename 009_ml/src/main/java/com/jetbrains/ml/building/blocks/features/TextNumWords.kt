/*
 * Counts whitespace-separated tokens; empty text still counts as one token.
 */
package com.jetbrains.ml.building.blocks.features

internal class TextNumWords(private val text: String) : () -> Int {
    override fun invoke(): Int = text.split("\\s+".toRegex()).size
}
