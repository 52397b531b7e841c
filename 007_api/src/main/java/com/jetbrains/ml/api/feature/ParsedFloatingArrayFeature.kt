/*
 * Presents a list of parsed floating elements as a feature that can be read as either a float or a
 * double embedding. Each element's text is converted again on every call.
 */
package com.jetbrains.ml.api.feature

/**
 * Feature holding a parsed array of floating point numbers.
 * The elements are stored as text to allow conversion to any floating point type.
 */
class ParsedFloatingArrayFeature(name: kotlin.String, val elements: kotlin.collections.List<ParsedFeature.Floating>) : Feature.FloatEmbedding, Feature.DoubleEmbedding {
    companion object {
        /**
         * The union lists both embedding types at one length. For example, three elements give a
         * float embedding and a double embedding, each of size 3.
         */
        private fun floatingArrayType(elements: List<ParsedFeature.Floating>): UnionType =
            UnionType(
                PrimitiveType.EmbeddingFloat(elements.size),
                PrimitiveType.EmbeddingDouble(elements.size)
            )
    }

    override val signature: FeatureSignature = UnionFeatureSignature(name, floatingArrayType(elements))

    override val length: kotlin.Int = elements.size

    /**
     * If toFloat cannot parse an element's text, it throws NumberFormatException.
     */
    override fun getFloatArray(): FloatArray = elements.map { it.numberString.toFloat() }.toFloatArray()

    override fun getDoubleArray(): DoubleArray = elements.map { it.numberString.toDouble() }.toDoubleArray()

    override fun withName(newName: kotlin.String): Feature {
        return ParsedFloatingArrayFeature(newName, elements)
    }

    override fun getFloatsAsStrings(): List<kotlin.String> {
        return elements.map { it.numberString }
    }

    override fun toString(): kotlin.String {
        return "$name(floating array)=$elements"
    }

}
