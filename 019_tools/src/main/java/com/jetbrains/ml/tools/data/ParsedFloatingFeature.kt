/*
 * Holds one decimal number as its source string and parses it on demand as either a float or a
 * double, matching the union type it declares.
 */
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
    override val fusMetadata: FusMetadata? = null

    /**
     * For "0.1", this gives the nearest float, while doubleValue gives a closer double, so the two
     * views can differ slightly.
     */
    override val floatValue: kotlin.Float get() = (content).toFloat()

    override val doubleValue: kotlin.Double get() = content.toDouble()

    override val floatingAsString: String get() = content

    override fun withName(newName: String): Feature = ParsedFloatingFeature(newName, content)

    override fun toString(): String {
        return "$name(floating)='$content'"
    }

    /**
     * Unlike floatingAsString, the value is wrapped in single quotes, so content 1.5 gives '1.5'.
     */
    override val value: Any? get() = "'$content'"
}
