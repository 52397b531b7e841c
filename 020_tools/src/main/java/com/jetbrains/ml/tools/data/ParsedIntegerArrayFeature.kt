/*
 * Keeps a named list of parsed integers as their text and turns it, on each request, into a 32-bit
 * or 64-bit integer embedding. The declared length is the element count, and the union type lets a
 * consumer choose either width.
 */
package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.ComparableFeature
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.PrimitiveType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.api.logs.FusMetadata

class ParsedIntegerArrayFeature(
  override val name: String,
  val elements: List<ParsedFeature.Integer>
) : ComparableFeature(), Feature.Int32Embedding, Feature.Int64Embedding {
  val length: Int = elements.size

  override val type: FeatureValueType = UnionType.of(
    PrimitiveType.EmbeddingInt32(length),
    PrimitiveType.EmbeddingInt64(length)
  )

  val fusMetadata: FusMetadata? = null

  override fun getInt32Array(): IntArray {
    // toInt throws NumberFormatException for any element outside the 32-bit range, for example
    // 3000000000, which getInt64Array still accepts.
    return elements.map { it.numberString.toInt() }.toIntArray()
  }

  override fun getInt64Array(): LongArray {
    // Fills the array by index, parsing each element's text once.
    return LongArray(elements.size) { i -> elements[i].numberString.toLong() }
  }

  override fun withName(newName: String): Feature {
    return ParsedIntegerArrayFeature(newName, elements)
  }

  fun getIntegersAsStrings(): List<String> {
    return elements.map { it.numberString }
  }

  override fun toString(): String {
    return "$name(integer array)=$elements"
  }

  protected override fun getValue(): Any? = elements
}
