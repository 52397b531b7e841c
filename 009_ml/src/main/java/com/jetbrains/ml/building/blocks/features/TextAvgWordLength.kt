/*
 * Averages the length of whitespace-separated tokens, punctuation included; empty text splits into
 * one empty token, giving 0.0.
 */
package com.jetbrains.ml.building.blocks.features

internal class TextAvgWordLength(private val text: String) : () -> Double {
    override fun invoke(): Double {
        val words = text.split("\\s+".toRegex())
        return if (words.isNotEmpty()) words.sumOf { it.length }.toDouble() / words.size else 0.0
    }
}
