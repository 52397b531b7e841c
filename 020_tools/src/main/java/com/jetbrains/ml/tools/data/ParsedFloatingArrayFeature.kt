/*
 * Keeps a named list of parsed floating-point numbers as their text and turns it, on each request,
 * into a float or double embedding. Its type offers both embedding kinds with the element count as
 * length, so a consumer may ask for either.
 */
package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.ComparableFeature
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.PrimitiveType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.api.logs.FusMetadata

class ParsedFloatingArrayFeature(
  override val name: String,
  val elements: List<ParsedFeature.Floating>
) : ComparableFeature(), Feature.FloatEmbedding, Feature.DoubleEmbedding {
  val length: Int = elements.size

  override val type: FeatureValueType = UnionType.of(
    PrimitiveType.EmbeddingFloat(length),
    PrimitiveType.EmbeddingDouble(length)
  )

  val fusMetadata: FusMetadata? = null

  override fun getFloatArray(): FloatArray {
    // Parses every element's text again on each call; text that is not a valid number makes
    // toFloat throw NumberFormatException.
    return elements.map { it.numberString.toFloat() }.toFloatArray()
  }

  override fun getDoubleArray(): DoubleArray {
    return elements.map { it.numberString.toDouble() }.toDoubleArray()
  }

  override fun withName(newName: String): Feature {
    return ParsedFloatingArrayFeature(newName, elements)
  }

  fun getFloatsAsStrings(): List<String> {
    return elements.map { it.numberString }
  }

  override fun toString(): String {
    return "$name(floating array)=$elements"
  }

  override fun getValue(): Any? = elements
}
