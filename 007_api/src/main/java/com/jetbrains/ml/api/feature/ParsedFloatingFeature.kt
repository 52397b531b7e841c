package com.jetbrains.ml.api.feature

/**
 * Feature holding parsed floating point number
 * The value is stored as text to allow conversion to any floating point type.
 */
class ParsedFloatingFeature(name: kotlin.String, private val content: kotlin.String) : Feature.Float, Feature.Double {
    companion object {
        private val FLOATING_TYPE = UnionType(PrimitiveType.Float, PrimitiveType.Double)
    }

    /**
     * One signature that matches both Float and Double, so consumers may read either type.
     */
    override val signature: FeatureSignature = UnionFeatureSignature(name, FLOATING_TYPE)

    /**
     * Parsing happens on every read and throws NumberFormatException if the content is not a
     * number. A value too large for float, such as "1e40", becomes infinity.
     */
    override val floatValue: kotlin.Float get() = content.toFloat()

    override val doubleValue: kotlin.Double get() = content.toDouble()

    /**
     * Returns the original text, which keeps digits that a Float would round away.
     */
    override val floatingAsString: kotlin.String get() = content

    override fun withName(newName: kotlin.String): ParsedFloatingFeature {
        return ParsedFloatingFeature(newName, content)
    }

    override fun toString(): kotlin.String {
        return "$name(floating)='$content'"
    }

}
