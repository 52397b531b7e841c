/*
 * Presents a list of floating-number strings as a named feature that can be read as either a float
 * or a double embedding, with both types sized to the element count. The arrays are parsed again
 * from the strings on every read.
 */
package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.ComparableFeature
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.PrimitiveType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.api.logs.FusMetadata

/**
 * Array of floating numbers, kept as their source strings and parsed on each read.
 */
class ParsedFloatingArrayFeature(
    override val name: String, val elements: List<ParsedFeature.Floating>
) : ComparableFeature(), Feature.FloatEmbedding, Feature.DoubleEmbedding {
    /**
     * Fixed at construction, so both embedding types in the union carry this length.
     */
    override val length: Int = elements.size
    override val type: FeatureValueType = UnionType.of(
        PrimitiveType.EmbeddingFloat(length), PrimitiveType.EmbeddingDouble(length)
    )
    override val fusMetadata: FusMetadata? = null

    /**
     * A malformed numberString throws NumberFormatException here, not when the feature is built.
     */
    override val floatArray: FloatArray get() = elements.map { (it.numberString).toFloat() }.toFloatArray()

    override val doubleArray: DoubleArray get() = elements.map { (it.numberString).toDouble() }.toDoubleArray()

    /**
     * The renamed copy shares the same elements list.
     */
    override fun withName(newName: String): Feature = ParsedFloatingArrayFeature(newName, elements)

    override val floatsAsStrings: List<String> get() = elements.map { it.numberString }

    override fun toString(): String {
        return "$name(floating array)=$elements"
    }

    override val value: Any? get() = elements
}
