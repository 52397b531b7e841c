/*
 * Represents a named JSON array with no items as a feature that meets the int32, int64, double and
 * float embedding contracts at once, since an empty array has no item to decide its element type.
 * Every array view is empty and the length is zero.
 */
package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.ComparableFeature
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.PrimitiveType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.api.logs.FusMetadata

internal class ParsedEmptyArrayFeature(override val name: String) : ComparableFeature(), Feature.Int32Embedding,
    Feature.Int64Embedding, Feature.DoubleEmbedding, Feature.FloatEmbedding {
    override val length: Int = 0

    // An empty array fits any embedding type
    override val type: FeatureValueType = UnionType.of(
        PrimitiveType.EmbeddingDouble(0),
        PrimitiveType.EmbeddingFloat(0),
        PrimitiveType.EmbeddingInt64(0),
        PrimitiveType.EmbeddingInt32(0)
    )
    override val fusMetadata: FusMetadata? = null
    /**
     * Only the name is state, so renaming just builds a new instance.
     */
    override fun withName(newName: String): Feature = ParsedEmptyArrayFeature(newName)

    override fun toString(): String = "$name(empty array)=[]"

    /**
     * Built on each read, unlike the array fields below, which are allocated once per instance.
     */
    override val value: Any? get() = listOf<Any>()
    override val int64Array = LongArray(0)
    override val doubleArray = DoubleArray(0)
    override val floatsAsStrings = listOf<String>()
    override val floatArray: FloatArray = FloatArray(0)
    override val int32Array: IntArray = IntArray(0)
    override val integersAsStrings: List<String> = listOf()
}
