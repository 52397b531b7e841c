/*
 * Length of the longest whitespace-separated token; empty text yields one empty token, hence 0.
 */
package com.jetbrains.ml.building.blocks.features

internal class TextMaxWordLength(private val text: String) : () -> Int {
    override fun invoke(): Int = text.split("\\s+".toRegex()).maxOfOrNull { it.length } ?: 0
}
