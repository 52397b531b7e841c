/*
 * Wraps one parsed integer kept as its text and exposes it as a 32-bit or 64-bit value, parsing
 * the text again on each call. The type is a union of both widths.
 */
package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.ComparableFeature
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.PrimitiveType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.api.logs.FusMetadata

class ParsedIntegerFeature(
  override val name: String, val content: String
) : ComparableFeature(), Feature.Int32, Feature.Int64 {
  override val type: FeatureValueType = UnionType.of(
    PrimitiveType.Int32,
    PrimitiveType.Int64
  )

  val fusMetadata: FusMetadata? = null

  override fun getInt32Value(): Int {
    // Throws NumberFormatException when the text does not fit in an Int, for example 3000000000,
    // while getInt64Value still parses it.
    return content.toInt()
  }

  fun getIntegerAsString(): String {
    return content
  }

  override fun getInt64Value(): Long {
    return content.toLong()
  }

  override fun withName(newName: String): Feature {
    return ParsedIntegerFeature(newName, content)
  }

  override fun toString(): String {
    return "$name(integer)='$content'"
  }

  override fun getValue(): Any? = "'$content'"
}
