package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.ComparableFeature
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.PrimitiveType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.api.logs.FusMetadata

/**
 * A feature parsed from an empty array. Since the array has no elements,
 * its type can't be determined, so it is exposed as an embedding of every
 * numeric type at once.
 */
class ParsedEmptyArrayFeature(override val name: String) : ComparableFeature(), Feature.Int32Embedding,
    Feature.Int64Embedding, Feature.DoubleEmbedding, Feature.FloatEmbedding {
    override val int64Array: LongArray = LongArray(0)
    override val doubleArray: DoubleArray = DoubleArray(0)
    override val floatsAsStrings: List<String> = listOf()
    override val floatArray: FloatArray = FloatArray(0)
    override val int32Array: IntArray = IntArray(0)
    override val integersAsStrings: List<String> = listOf()

    override val length: Int = 0
    /**
     * The union lists a zero-length embedding of each numeric type, so a consumer expecting any
     * one of them accepts this feature.
     */
    override val type: FeatureValueType = UnionType.of(
        PrimitiveType.EmbeddingDouble(0),
        PrimitiveType.EmbeddingFloat(0),
        PrimitiveType.EmbeddingInt64(0),
        PrimitiveType.EmbeddingInt32(0)
    )
    /**
     * A fresh empty list on each read; no element type is implied.
     */
    override val value: Any? get() = emptyList<Any>()

    /**
     * Renaming yields a new instance because the feature carries no data besides its name.
     */
    override fun withName(newName: String): Feature = ParsedEmptyArrayFeature(newName)

    override val fusMetadata: FusMetadata? = null

    override fun toString(): String {
        return "$name(empty array)=[]"
    }

}
