/*
 * Presents a list of parsed integer elements as a feature that can be read as either an Int32 or
 * an Int64 embedding. Each element's text is converted again on every call.
 */
package com.jetbrains.ml.api.feature

/**
 * Feature holding a parsed array of integers.
 * The elements are stored as text to allow conversion to any integer type.
 */
class ParsedIntegerArrayFeature(name: kotlin.String, val elements: kotlin.collections.List<ParsedFeature.Integer>) : Feature.Int32Embedding, Feature.Int64Embedding {
    companion object {
        /**
         * Both union members share the element count as their length.
         */
        private fun integerArrayType(elements: List<ParsedFeature.Integer>): UnionType =
            UnionType(
                PrimitiveType.EmbeddingInt32(elements.size),
                PrimitiveType.EmbeddingInt64(elements.size)
            )
    }

    override val signature: FeatureSignature = UnionFeatureSignature(name, integerArrayType(elements))

    override val length: kotlin.Int = elements.size

    /**
     * toInt throws NumberFormatException for text outside the Int range, such as "3000000000",
     * while getInt64Array reads the same text without error.
     */
    override fun getInt32Array(): IntArray = elements.map { it.numberString.toInt() }.toIntArray()

    override fun getInt64Array(): LongArray = elements.map { it.numberString.toLong() }.toLongArray()

    override fun withName(newName: kotlin.String): Feature {
        // The new feature keeps the same element list and changes only its name.
        return ParsedIntegerArrayFeature(newName, elements)
    }

    override fun getIntegersAsStrings(): List<kotlin.String> {
        return elements.map { it.numberString }
    }

    override fun toString(): kotlin.String {
        return "$name(integer array)=$elements"
    }

}
