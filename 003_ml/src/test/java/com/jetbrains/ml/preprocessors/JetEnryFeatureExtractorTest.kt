/*
 * Tests the JetEnry feature extractor directly. One case pins every feature of a line of code with
 * pretokenizing on. The other shows that only listed features that the required set also holds are
 * computed, while other input features pass through.
 */
package com.jetbrains.ml.preprocessors

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureSet
import kotlin.test.Test
import kotlin.test.assertEquals

class JetEnryFeatureExtractorTest {
  @Test
  fun `features of a line of code with a literal, non-latin letters and several word styles`() {
    // Quoted text becomes "STR"; the string then has 51 characters and 23 tokens, each Cyrillic letter a token.
    val text = """val myVar = get_value(Foo("a")) // проверка AEIou"""
    val features = JetEnryFeatureExtractorFactory().createFeaturePreprocessor("""{"pretokenize_input": true}""".toByteArray())
      .preprocessFeatures(listOf(INPUT_STRING with text), FeatureSet.ALL).associate { it.name to it.value }
    // Ratio features divide a count by the 51 characters or by the 23 tokens. The max_ features
    // are plain Ints: max_nested_brackets is 2 for get_value(Foo(...)), and max_vowels_in_a_row is
    // 5 for AEIou.
    assertEquals(mapOf(
      "input_string" to "val myVar = get_value ( Foo ( \" STR \" ) ) / / п р о в е р к а AEIou",
      "n_alphanumeric_tokens" to 0.0, "max_nested_brackets" to 2, "n_assignment_operators" to 1.0 / 51,
      "n_common_code_keywords" to 1.0 / 23, "n_unique_special_characters" to 6.0 / 51, "n_snake_case_words" to 1.0 / 23,
      "avg_word_length" to 45.0 / 23, "n_camel_case_words" to 1.0 / 23, "n_dash" to 0.0,
      "n_tokens_special_characters" to 9.0 / 23, "n_normal_special_characters" to 0.0, "n_special_characters" to 10.0 / 51,
      "n_pascal_case_words" to 1.0 / 23, "n_numeric_literals" to 0.0, "n_brackets" to 4.0 / 51, "n_common_operators" to 3.0 / 23,
      "n_non_latin_letters" to 8.0 / 51, "n_uppercase_letters" to 8.0 / 51, "n_super_special_characters" to 2.0 / 51,
      "n_quoted_strings" to 1.0 / 51, "n_words_in_commands_list" to 0.0, "n_tokens_in_nl_list" to 0.0,
      "max_vowels_in_a_row" to 5, "max_consonants_in_a_row" to 3,
    ), features)
  }

  @Test
  fun `only the features that are listed and required are computed`() {
    // The unknown feature name is dropped without an error.
    val extractor = JetEnryFeatureExtractor(false, listOf("n_dash", "unknown"))
    val required = FeatureSet.of(listOf(FeatureDeclaration.double("n_dash"), FeatureDeclaration.string("id")))
    val features = extractor.preprocessFeatures(listOf(INPUT_STRING with "a--b", FeatureDeclaration.string("id") with "1"), required)
    // input_string is left out because the required set lacks it, even though output still
    // declares it, and id passes through unchanged.
    assertEquals(listOf("n_dash" to 3.0 / 4, "id" to "1"), features.map { it.name to it.value })
    assertEquals(listOf("input_string", "n_dash"), extractor.output.map { it.name })
  }
}
