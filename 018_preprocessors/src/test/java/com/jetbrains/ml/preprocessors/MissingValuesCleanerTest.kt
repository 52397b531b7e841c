/*
 * Drives a missing-values cleaner built from a JSON rule set with rules for x, y and z. Features
 * are parsed from JSON text or made null, and the cleaned features are compared by their string
 * forms. The tests cover the default value and the undefined flag. They also cover which values
 * count as missing under each rule's NaN and infinity switches, and failures for a missing value
 * with no rule or a null default, including the row number in batch errors. The last test checks
 * what deduceRequiredInput reports for a requested output.
 */
package com.jetbrains.ml.preprocessors

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.api.feature.FeatureSignature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.tools.data.ParsedFeature
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class MissingValuesCleanerTest {
  /**
   * x adds an undefined flag and treats NaN, but not infinity, as missing. y treats infinity, but
   * not NaN, as missing and has a string default. z has a null default.
   */
  private val cleaner = MissingValuesCleanerFactory().createFeaturePreprocessor("""{"rules": {
    "x": {"default": 0.5, "add_undefined": true, "nan_is_missing": true, "infinity_is_missing": false},
    "y": {"default": "none", "add_undefined": false, "nan_is_missing": false, "infinity_is_missing": true},
    "z": {"default": null, "add_undefined": false, "nan_is_missing": false, "infinity_is_missing": false}}}""".toByteArray())

  /**
   * Keyed by feature name, so an added x_is_undefined appears as its own entry.
   */
  private fun clean(vararg features: Pair<String, String?>): Map<String, String> =
    cleaner.preprocessFeatures(features.map { (name, json) -> parse(name, json) }, FeatureSet.ALL).associate { it.name to it.toString() }

  /**
   * A null JSON text gives a Feature.Null. Any other text, including "NaN" and "Infinity", is
   * parsed as a floating value.
   */
  private fun parse(name: String, json: String?): Feature =
    if (json == null) Feature.Null(name, null) else ParsedFeature.Floating(json).toFeature(name)

  @Test
  fun `missing values get the rule's default and the undefined flag`() {
    // A null x becomes the default 0.5 and gains x_is_undefined=true, while a present 1.5 is kept
    // with the flag false.
    assertEquals(mapOf("x" to "x(floating)='0.5'", "x_is_undefined" to "x_is_undefined=true"), clean("x" to null))
    assertEquals(mapOf("x" to "x(floating)='1.5'", "x_is_undefined" to "x_is_undefined=false"), clean("x" to "1.5"))
    // NaN under x is treated as missing and replaced by 0.5, but Infinity stays, since
    // infinity_is_missing is false.
    assertEquals("x(floating)='0.5'", clean("x" to "NaN").getValue("x"))
    assertEquals("x(floating)='Infinity'", clean("x" to "Infinity").getValue("x"))
    // Infinity under y becomes the string default "none", and no flag is added because
    // add_undefined is false. NaN under y stays.
    assertEquals(mapOf("y" to "y=none"), clean("y" to "Infinity"))
    assertEquals(mapOf("y" to "y(floating)='NaN'"), clean("y" to "NaN"))
    // w has no rule, yet a NaN is not null, so it passes through unchanged.
    assertEquals(mapOf("w" to "w(floating)='NaN'"), clean("w" to "NaN"))
  }

  @Test
  fun `a missing value without a rule or a usable default fails`() {
    // A null w fails because no rule covers it, and a null z fails because its default is null.
    assertTrue("does not have any rules" in assertFailsWith<IllegalArgumentException> { clean("w" to null) }.message!!)
    assertTrue("it's missing" in assertFailsWith<IllegalArgumentException> { clean("z" to null) }.message!!)
    val batch = assertFailsWith<Exception> {
      // Row 0 (null x) can be cleaned, but row 1 (null w) cannot, so the error names row #1,
      // counted from zero.
      cleaner.preprocessFeaturesBatch(emptyList(), listOf(listOf(parse("x", null)), listOf(parse("w", null))), FeatureSet.ALL)
    }
    assertEquals("Can't preprocess batch row #1", batch.message)
  }

  @Test
  fun `required input is what yields the required output`() {
    // Requests x as a double together with its undefined flag.
    val output = FeatureSet.of(listOf(FeatureDeclaration.double("x"), FeatureDeclaration.boolean("x_is_undefined")))
    val input = cleaner.deduceRequiredInput(output)
    val nullX = FeatureSignature("x", FeatureValueType.Null)
    // x may arrive null, since the rule fills it, and w, which feeds no requested output, is not
    // part of the input.
    assertTrue(nullX in input)
    assertTrue(FeatureSignature("w", FeatureValueType.Double) !in input)
    // Given a null x, nothing is missing; given no signatures, both x and x_is_undefined are
    // reported missing.
    assertEquals(emptyList(), input.selectMissingSignatures(listOf(nullX)).toList())
    assertEquals(listOf("x", "x_is_undefined"), input.selectMissingSignatures(emptyList()).map { it.name })
  }
}
