/*
 * Runs the command-line main from start to finish on files in a temporary directory. Each case
 * writes an input CSV and a JSON payload and calls main with four arguments in order: input path,
 * output path, factory class name, payload path. It then reads back the output lines.
 */
package com.jetbrains.ml

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MainTest {
  private val dir = Files.createTempDirectory("cli")

  private fun file(name: String, content: String): String = dir.resolve(name).also { Files.writeString(it, content) }.toString()

  private fun run(input: String, factory: String, payload: String): List<String> {
    // The out subdirectory is never created here, so each run expects main to create the output's
    // parent directory.
    val output = dir.resolve("out/output.csv")
    main(arrayOf(file("input.csv", input), output.toString(), factory, file("payload.json", payload)))
    return Files.readAllLines(output)
  }

  @Test
  fun `JetEnry extractor adds the text features of input_string`() {
    val input = "id,input_string\n1,ls -la | grep x\n2,\n"
    val all = run(input, "com.jetbrains.ml.preprocessors.JetEnryFeatureExtractorFactory", """{"pretokenize_input": true}""")
    // input_string, the 24 features and the id column make 26 columns.
    assertEquals(26, all[0].split(',').size)
    assertEquals(listOf("input_string", "n_alphanumeric_tokens", "max_nested_brackets"), all[0].split(',').take(3))
    assertEquals("ls - la | grep x,0.0,0", all[1].split(',').take(3).joinToString(","))
    // An empty input_string is written as a quoted empty string, and its feature cells stay blank.
    assertEquals("\"\",,", all[2].split(',').take(3).joinToString(","))
    val some = run(input, "com.jetbrains.ml.preprocessors.JetEnryFeatureExtractorFactory",
                   """{"pretokenize_input": false, "features": ["n_words_in_commands_list", "n_dash"]}""")
    // With pretokenizing off, the dash stays inside -la, so n_dash is one dash over 15 characters,
    // about 0.0667. The id column comes after the features.
    assertEquals(listOf("input_string,n_dash,n_words_in_commands_list,id", "ls -la | grep x,0.06666666666666667,0.3333333333333333,1"), some.take(2))
  }

  @Test
  fun `cleaner puts defaults in empty and NaN cells`() {
    val rules = """{"rules": {
      "foo": {"default": 0.0, "add_undefined": true, "nan_is_missing": true, "infinity_is_missing": false},
      "bar": {"default": "none", "add_undefined": false, "nan_is_missing": false, "infinity_is_missing": false}}}"""
    val lines = run("foo,bar\n1.5,a\nNaN,\n,b\n", "com.jetbrains.ml.preprocessors.MissingValuesCleanerFactory", rules)
    // foo_is_undefined goes before foo and is true for both the NaN cell and the empty cell. bar
    // has add_undefined off, so its empty cell simply becomes none.
    assertEquals(listOf("foo_is_undefined,foo,bar", "false,1.5,a", "true,0.0,none", "true,0.0,b"), lines)
  }

  @Test
  fun `missing arguments and a missing input file are named`() {
    val input = file("input.csv", "a\n1\n")
    val output = dir.resolve("output.csv").toString()
    // Each argument list fails on its first missing argument. An input path that is not a regular
    // file fails before a factory name is asked for.
    for ((args, message) in listOf(
      arrayOf<String>() to "Provide path to the CSV file",
      arrayOf(input) to "Provide path to the output CSV file",
      arrayOf(dir.resolve("none.csv").toString(), output) to "'${dir.resolve("none.csv")}' is not a regular file'",
      arrayOf(input, output) to "Provide the class name of the feature preprocessor factory",
      arrayOf(input, output, "com.jetbrains.ml.preprocessors.MissingValuesCleanerFactory") to "Provide path to the payload file of the feature preprocessor",
    )) {
      assertEquals(message, assertFailsWith<IllegalArgumentException> { main(args) }.message)
    }
  }
}
