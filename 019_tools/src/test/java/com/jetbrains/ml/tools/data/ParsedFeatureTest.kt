/*
 * Parses JSON arrays into features named "a" and checks the kind of embedding that results. Any
 * number written with a fraction or an exponent makes a float embedding; an array of plain
 * integers gives an Int32 embedding.
 */
package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.Feature
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertIs

class ParsedFeatureTest {
  private fun array(json: String) = ParsedFeature.fromJsonElement(Json.parseToJsonElement(json)).toFeature("a")

  @Test
  fun `an array with any floating item is floating`() {
    assertContentEquals(floatArrayOf(1f, 2.5f), assertIs<Feature.FloatEmbedding>(array("[1, 2.5]")).floatArray)
    // 1e3 is whole in value, but its exponent form still counts as floating, giving 1000f.
    assertContentEquals(floatArrayOf(1000f, 2f), assertIs<Feature.FloatEmbedding>(array("[1e3, 2]")).floatArray)
    assertContentEquals(intArrayOf(1, 2), assertIs<Feature.Int32Embedding>(array("[1, 2]")).int32Array)
  }
}
