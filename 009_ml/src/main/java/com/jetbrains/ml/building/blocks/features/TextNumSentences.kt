/*
 * Counts pieces between ".", "!" or "?"; a trailing mark leaves an empty piece, so "Hi." gives 2.
 */
package com.jetbrains.ml.building.blocks.features

internal class TextNumSentences(private val text: String) : () -> Int {

    override fun invoke(): Int = text.split("[.!?]".toRegex()).size

}
