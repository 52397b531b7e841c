/*
 * Exercises the feature API on two shared declarations, an Int count and a nullable Double score.
 * The cases cover set membership and missing signatures, building features from declarations, a
 * small transformer's output checks and deduced input, a preprocessor's input check, and event
 * field factories.
 */
package com.jetbrains.ml.api

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.api.feature.FeatureSignature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.api.feature.preprocessor.FeatureTransformer
import com.jetbrains.ml.api.logs.EventFields
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FeatureApiTest {
  private val count = FeatureDeclaration.int("count")
  private val score = FeatureDeclaration.double("score").nullable()

  @Test
  fun `feature set holds what its signatures declare and names the missing ones`() {
    val set = FeatureSet.of(listOf(count, score))
    // This signature is contained because count's Int kind matches one kind of the union. The
    // String and plain Null signatures below match no kind of count.
    assertTrue(FeatureSignature("count", UnionType(FeatureValueType.Int, FeatureValueType.Long)) in set)
    assertFalse(FeatureSignature("count", FeatureValueType.String()) in set)
    assertFalse(FeatureSignature("count", FeatureValueType.Null) in set)
    // score's Nullable type has the kinds Double and Null, so a feature with no value still
    // belongs to the set.
    assertTrue(FeatureSignature("score", FeatureValueType.Null) in set)
    // The Null signature covers score, so only count is reported missing.
    assertEquals(listOf(count), set.selectMissingSignatures(listOf(FeatureSignature("score", FeatureValueType.Null))))
    val other = FeatureDeclaration.string("other") with "x"
    assertEquals(listOf(other), set.selectFeaturesNotFromThis(listOf(count with 1, other)))
    assertEquals(emptyList(), set.selectMissingFeatures(listOf(count with 1, score with null)))
  }

  @Test
  fun `declarations build features of their name, type and metadata`() {
    assertIs<Feature.Null>(score with null)
    assertEquals(FeatureValueType.Nullable<Double>(FeatureValueType.Double), score.type)
    // A value built by the nullable declaration gets the plain Double type, not Nullable, so its
    // signature differs from score itself.
    assertEquals(FeatureSignature("score", FeatureValueType.Double), (score with 1.5).signature)
    assertEquals(FeatureDeclaration.double("score"), score.asNonNullable)
    val described = FeatureDeclaration.long("id") { "The id" }
    // The description goes into the fusMetadata of both the declaration and the feature, so the
    // two signatures stay equal.
    assertEquals(described, (described with 5L).signature)
    assertEquals(described, (described with 5L).declaration)
    assertEquals(3, ((FeatureDeclaration.embeddingFloat("v", 3) with floatArrayOf(1f, 2f, 3f)) as Feature.FloatEmbedding).length)
    assertEquals(listOf(count with 2), listOf(count with 2, score with 0.5).let { with(FeatureFilter.Companion) { it.filterWith(FeatureFilter.ofDeclarations(listOf(count))) } })
  }

  /**
   * Reads x and declares only x2. With extra set, it also returns x3, which the tests below
   * require but which is never declared.
   */
  private class Doubler(private val extra: Boolean) : FeatureTransformer(FeatureDeclaration.double("x")) {
    override val output = listOf(FeatureDeclaration.double("x2"))
    override fun transformFeature(feature: Feature, requiredOutput: FeatureSet): Collection<Feature> =
      listOfNotNull(FeatureDeclaration.double("x2") with (feature as Feature.Double).doubleValue * 2,
                    if (extra) FeatureDeclaration.double("x3") with 0.0 else null)
  }

  @Test
  fun `transformer produces declared and required output only`() {
    val x = FeatureDeclaration.double("x") with 2.0
    val y = FeatureDeclaration.int("y") with 1
    val required = FeatureSet.of(listOf(FeatureDeclaration.double("x2"), FeatureDeclaration.int("y"), FeatureDeclaration.double("x3")))
    // x is replaced by x2 = 2.0 * 2 = 4.0. y is not an input of the transformer, so it passes
    // through unchanged.
    assertEquals(listOf(FeatureDeclaration.double("x2") with 4.0, y), Doubler(false).preprocessFeatures(listOf(x, y), required))
    assertTrue("not declared" in assertFailsWith<IllegalStateException> { Doubler(true).preprocessFeatures(listOf(x), required) }.message!!)
    val onlyY = FeatureSet.of(listOf(FeatureDeclaration.int("y")))
    // x2 is declared but missing from the required set, which is also an error.
    assertTrue("not required" in assertFailsWith<IllegalStateException> { Doubler(false).preprocessFeatures(listOf(x), onlyY) }.message!!)
    // The required input swaps x2 for the transformer's input x and keeps y and x3, giving the
    // order x, y, x3.
    val input = Doubler(false).deduceRequiredInput(required)
    assertTrue(x.signature in input)
    assertFalse(FeatureSignature("x2", FeatureValueType.Double) in input)
    assertEquals(listOf("x", "y", "x3"), input.selectMissingSignatures(emptyList()).map { it.name })
  }

  @Test
  fun `preprocessor takes exactly its expected input and returns declared features`() {
    val a = FeatureDeclaration.int("a")
    val preprocessor = object : FeaturePreprocessor() {
      override val expectedInputFeatures = listOf(a)
      override val featureDeclarations = listOf(count)
      override fun computeFeatures(features: Collection<Feature>, featureFilter: FeatureFilter) =
        features.map { count with (it as Feature.Int32).int32Value + 1 }
    }
    assertEquals(listOf(count with 2), preprocessor.preprocessFeatures(listOf(a with 1)))
    // Passing count instead of a fails, and the message names count as redundant and a as missing.
    val error = assertFailsWith<IllegalArgumentException> { preprocessor.preprocessFeatures(listOf(count with 1)) }
    assertTrue("Redundant:   [count: Int]" in error.message!! && "Missing:     [a: Int]" in error.message!!)
    // A filter that rejects everything gives an empty list, even though the input is correct.
    assertEquals(emptyList(), preprocessor.preprocessFeatures(listOf(a with 1), FeatureFilter.REJECT_ALL))
  }

  @Test
  fun `event field factories keep the description apart from the rule`() {
    // The trailing lambda is the description, and no rule id is set.
    val field = EventFields.Int("n") { "Count" }
    assertNull(field.ruleId)
    assertEquals("Count", field.lazyDescription!!())
    assertEquals(Thread.State::class.java, EventFields.Enum("state", Thread.State::class.java) { "State" }.enumClass)
  }
}
