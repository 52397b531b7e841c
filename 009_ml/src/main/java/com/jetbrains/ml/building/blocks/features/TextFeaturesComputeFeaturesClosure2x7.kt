package com.jetbrains.ml.building.blocks.features

internal class TextFeaturesComputeFeaturesClosure2x7(private val text: String) : () -> Boolean {
    /**
     * isDigit accepts any Unicode digit, not only the ASCII 0 to 9.
     */
    override fun invoke(): Boolean = text.any { it.isDigit() }
}
