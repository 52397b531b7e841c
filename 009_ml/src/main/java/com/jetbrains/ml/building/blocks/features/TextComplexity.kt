/*
 * Adds the average whitespace-token length to the average number of space-split pieces per
 * "."-separated chunk.
 */
package com.jetbrains.ml.building.blocks.features

internal class TextComplexity(private val text: String) : () -> Double {
    override fun invoke(): Double {
        val words = text.split("\\s+".toRegex())
        val avgWordLen = if (words.isNotEmpty()) words.sumOf { it.length }.toDouble() / words.size else 0.0
        // average number of space-separated parts per "."-separated piece
        val avgSentLen = if (words.isNotEmpty()) text.split(".").map { it.split(" ").size }.average() else 0.0
        // For "a bc. d": token lengths average 5/3, chunks "a bc" and " d" both give 2, so about
        // 3.67.
        return avgWordLen + avgSentLen
    }
}
