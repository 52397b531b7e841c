/*
 * Shortest token length; leading or trailing whitespace produces an empty token, making the result
 * 0.
 */
package com.jetbrains.ml.building.blocks.features

internal class TextMinWordLength(private val text: String) : () -> Int {
    override fun invoke(): Int = text.split("\\s+".toRegex()).minOfOrNull { it.length } ?: 0
}
