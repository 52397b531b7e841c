package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.ComparableFeature
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.PrimitiveType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.api.logs.FusMetadata

/**
 * Floating (decimal-point) number feature with given name and string value.
 */
class ParsedFloatingFeature(override val name: String, val content: String) : ComparableFeature(),
    Feature.Float, Feature.Double {
    override val type: FeatureValueType = UnionType.of(
        PrimitiveType.Float, PrimitiveType.Double
    )
    private var fusMetadata: FusMetadata? = null

    /**
     * Parsing happens on each read; bad text throws NumberFormatException, and a value beyond
     * float range becomes infinity.
     */
    override fun getFloatValue(): kotlin.Float = (content).toFloat()

    /**
     * Parsed independently of the float getter, so precision lost there is kept here.
     */
    override fun getDoubleValue(): kotlin.Double = content.toDouble()

    override fun getFusMetadata(): FusMetadata? = fusMetadata

    override fun getFloatingAsString(): String = content

    /**
     * The renamed copy starts with no FUS metadata.
     */
    override fun withName(newName: String): Feature = ParsedFloatingFeature(newName, content)

    override fun toString(): String {
        return "$name(floating)='$content'"
    }

    /**
     * The content is wrapped in single quotes, as in toString, so callers get text rather than a
     * number.
     */
    override fun getValue(): Any? = "'$content'"
}
