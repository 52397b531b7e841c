/*
 * Presents a list of integer strings as a named feature that can be read as either a 32-bit or a
 * 64-bit integer embedding, with both types sized to the element count. The arrays are parsed
 * again on each read.
 */
package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.ComparableFeature
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.PrimitiveType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.api.logs.FusMetadata

/**
 * Array of integer numbers, kept as their source strings and parsed on each read.
 */
class ParsedIntegerArrayFeature(
    override val name: String, val elements: List<ParsedFeature.Integer>
) : ComparableFeature(), Feature.Int32Embedding, Feature.Int64Embedding {
    override val length: Int = elements.size
    override val type: FeatureValueType = UnionType.of(
        PrimitiveType.EmbeddingInt32(length), PrimitiveType.EmbeddingInt64(length)
    )
    override val fusMetadata: FusMetadata? = null

    /**
     * An element outside Int range, such as 3000000000, throws NumberFormatException here, while
     * int64Array still parses it.
     */
    override val int32Array: IntArray get() = elements.map { (it.numberString).toInt() }.toIntArray()

    override val int64Array: LongArray get() = elements.map { (it.numberString).toLong() }.toLongArray()

    override fun withName(newName: String): Feature = ParsedIntegerArrayFeature(newName, elements)

    override val integersAsStrings: List<String> get() = elements.map { it.numberString }

    override fun toString(): String {
        return "$name(integer array)=$elements"
    }

    /**
     * Returns the element list itself, whereas toString adds the name and an "(integer array)"
     * label in front.
     */
    override val value: Any? get() = elements
}
