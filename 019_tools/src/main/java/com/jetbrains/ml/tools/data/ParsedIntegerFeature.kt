/*
 * Holds one integer as its source string and parses it on demand as an Int or a Long, matching the
 * union type it declares.
 */
package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.ComparableFeature
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.PrimitiveType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.api.logs.FusMetadata

/**
 * Integer feature with given name and string value.
 */
class ParsedIntegerFeature(override val name: String, val content: String) : ComparableFeature(),
    Feature.Int32, Feature.Int64 {
    override val type: FeatureValueType = UnionType.of(
        PrimitiveType.Int32, PrimitiveType.Int64
    )
    override val fusMetadata: FusMetadata? = null

    /**
     * Throws NumberFormatException for text outside Int range, such as "3000000000", which
     * int64Value still returns as a Long.
     */
    override val int32Value: Int get() = (content).toInt()

    override val integerAsString: String get() = content

    override val int64Value: Long get() = content.toLong()

    override fun withName(newName: String): Feature = ParsedIntegerFeature(newName, content)

    override fun toString(): String {
        return "$name(integer)='$content'"
    }

    /**
     * Wrapped in single quotes, so content 7 gives '7', unlike integerAsString.
     */
    override val value: Any? get() = "'$content'"
}
