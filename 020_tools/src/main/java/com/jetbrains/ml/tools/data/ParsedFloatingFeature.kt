/*
 * Wraps one parsed floating-point number kept as its text and exposes it as a float or a double.
 * The type is a union of both, and each getter parses the text again.
 */
package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.ComparableFeature
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.PrimitiveType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.api.logs.FusMetadata

class ParsedFloatingFeature(
  override val name: String, val content: String
) : ComparableFeature(), Feature.Float, Feature.Double {
  override val type: FeatureValueType = UnionType.of(
    PrimitiveType.Float,
    PrimitiveType.Double
  )

  val fusMetadata: FusMetadata? = null

  override fun getFloatValue(): kotlin.Float {
    return content.toFloat()
  }

  override fun getDoubleValue(): kotlin.Double {
    return content.toDouble()
  }

  fun getFloatingAsString(): String {
    return content
  }

  override fun withName(newName: String): Feature {
    return ParsedFloatingFeature(newName, content)
  }

  override fun toString(): String {
    return "$name(floating)='$content'"
  }

  /**
   * Returns the text wrapped in single quotes, so content 1.5 gives the string '1.5' rather than a
   * number.
   */
  override fun getValue(): Any? = "'$content'"
}
