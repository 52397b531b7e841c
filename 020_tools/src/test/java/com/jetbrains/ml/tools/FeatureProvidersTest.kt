/*
 * Checks feature providers against hand-computed values. It covers TextFeatures on a short text
 * and on a filtered subset, TokenDistances on a token pair and TokenAverageDistances on a token in
 * its context. It also checks a round trip of declarations through FeaturesJson, and a features
 * tree built from two providers' declarations whose nodes return features from the root or from
 * themselves. Results are compared as name-to-value maps built by values().
 */
package com.jetbrains.ml.tools

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.tools.features.TextFeatures
import com.jetbrains.ml.tools.features.TokenAverageDistances
import com.jetbrains.ml.tools.features.TokenDistances
import com.jetbrains.ml.tools.features.TokenInContext
import com.jetbrains.ml.tools.json.FeaturesJson
import com.jetbrains.ml.tools.task.MLFeaturesTreeBuilder
import kotlin.math.ln
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class FeatureProvidersTest {
  private fun List<Feature>.values() = associate { it.name to it.value }

  @Test
  fun `text features of two texts, and a filter selects some`() {
    assertEquals(11, TextFeatures.featureDeclarations.size)
    // Words include attached punctuation: "Hello", "world.", "Hi" and "42!" have lengths 5+6+2+3 =
    // 16, giving an average of 4.0, a maximum of 6 and a minimum of 2. With 4 unique words out of
    // 4, the variety score is 1.0.
    assertEquals(mapOf(
      "length" to 19, "num_words" to 4, "avg_word_length" to 4.0, "num_sentences" to 3, "max_word_length" to 6,
      "min_word_length" to 2, "has_numbers" to true, "num_unique_words" to 4, "text_complexity" to 6.5,
      "has_special_characters" to true, "variety_score" to 1.0,
    ), TextFeatures.computeFeatures("Hello world. Hi 42!", FeatureFilter.ACCEPT_ALL).values())
    // Only the three named features are produced; "a a" has 1 unique word out of 2, giving a
    // variety score of 0.5.
    assertEquals(mapOf("num_words" to 2, "variety_score" to 0.5, "has_numbers" to false),
                 TextFeatures.computeFeatures("a a", FeatureFilter.ofNames(setOf("num_words", "variety_score", "has_numbers"))).values())
  }

  @Test
  fun `token distances of a pair and of a token in its context`() {
    // abc and abd differ in 1 of 3 positions (hamming 1/3), share 2 of 4 distinct characters
    // (jaccard 0.5) and are 1 edit apart.
    assertEquals(mapOf("hamming" to 1.0 / 3, "jaccard" to 0.5, "levenshtein" to 1), TokenDistances.computeFeatures("abc" to "abd", FeatureFilter.ACCEPT_ALL).values())
    // For tokens of unequal length, the first feature is expected to be null.
    assertIs<Feature.Null>(TokenDistances.computeFeatures("ab" to "abc", FeatureFilter.ACCEPT_ALL).first())
    // In the context [a, b, a], the token a appears 2 times out of 3. Each distance is averaged
    // over the three pairs: a/a gives 0 and a/b gives 1, so every distance averages 1/3.
    assertEquals(mapOf(
      "token_appearance_probability" to 2.0 / 3, "hamming" to 1.0 / 3, "jaccard" to 1.0 / 3, "levenshtein" to 1.0 / 3,
      "token_precision" to 2.0 / 3, "token_recall" to 2.0 / 3, "tf_idf_score" to 2.0 / 3 * ln(2.0) + 1,
    ), TokenAverageDistances.computeFeatures(TokenInContext(listOf("a", "b", "a"), "a"), FeatureFilter.ACCEPT_ALL).values())
    // An empty context yields no features at all.
    assertEquals(emptyList(), TokenAverageDistances.computeFeatures(TokenInContext(emptyList(), "a"), FeatureFilter.ACCEPT_ALL))
    assertEquals(7, TokenAverageDistances.featureDeclarations.size)
  }

  @Test
  fun `features json writes and reads back declarations`() {
    // The declarations cover nullability, categories, an embedding size and a long type.
    val declarations = listOf(
      FeatureDeclaration.double("h").nullable(),
      FeatureDeclaration.string("kind", listOf("a", "b")),
      FeatureDeclaration.embeddingFloat("vector", 3),
      FeatureDeclaration.long("count"),
    )
    val json = FeaturesJson.dumpList(declarations)
    assertEquals("""{"name":"kind","type":"string","nullable":false,"categories":["a","b"]}""", json[1].toString())
    // Reading the dumped JSON back must give declarations equal to the originals.
    assertEquals(declarations, FeaturesJson.readList(json))
  }

  @Test
  fun `features tree keeps its providers' features by level`() {
    // The tree's filter keeps only length and levenshtein, whichever node they are put on, and the
    // tree takes the custom session id 7.
    val tree = MLFeaturesTreeBuilder(listOf(TextFeatures.featureDeclarations, TokenDistances.featureDeclarations))
      .buildMLFeaturesTree(customSessionId = 7, featureFilter = FeatureFilter.ofNames(setOf("length", "levenshtein")))
    tree.putFeatures(TextFeatures.computeFeatures("abc", FeatureFilter.ACCEPT_ALL))
    val child = tree.addChild()
    child.putFeatures(TokenDistances.computeFeatures("abc" to "abd", FeatureFilter.ACCEPT_ALL))
    // Collected from the root down: length 3 comes from the root and levenshtein 1 comes from the
    // child.
    assertEquals(mapOf("length" to 3, "levenshtein" to 1), child.extractFeaturesFromRoot(FeatureFilter.ACCEPT_ALL).values())
    // Only the child's own features are returned here.
    assertEquals(listOf("levenshtein"), child.extractFeaturesFromHere(FeatureFilter.ACCEPT_ALL).map { it.name })
    // The child reports the custom session id.
    assertEquals(7, child.id)
  }
}
