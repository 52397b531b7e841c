package com.jetbrains.ml.api.feature

/**
 * Feature holding parsed integer.
 * The value is stored as text to allow conversion to any integer type.
 */
class ParsedIntegerFeature(name: kotlin.String, private val content: kotlin.String) : Feature.Int32, Feature.Int64 {
    companion object {
        private val INTEGER_TYPE = UnionType(PrimitiveType.Int32, PrimitiveType.Int64)
    }

    /**
     * Declaring both Int32 and Int64 lets a consumer pick the width it needs.
     */
    override val signature: FeatureSignature = UnionFeatureSignature(name, INTEGER_TYPE)

    /**
     * This throws NumberFormatException when the content is outside Int range, for example
     * "3000000000", which int64Value would still accept.
     */
    override val int32Value: Int get() = content.toInt()

    /**
     * Returns the raw text without parsing it.
     */
    override val integerAsString: kotlin.String get() = content

    override val int64Value: Long get() = content.toLong()

    override fun withName(newName: kotlin.String): Feature {
        return ParsedIntegerFeature(newName, content)
    }

    override fun toString(): kotlin.String {
        return "$name(integer)='$content'"
    }

}
