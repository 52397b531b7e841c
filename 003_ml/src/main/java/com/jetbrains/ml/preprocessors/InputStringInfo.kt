/*
 * Holds one input string with its tokens and counts, and offers ratios that divide a count by the
 * string length or the token count, giving 0.0 when that count is zero.
 */
package com.jetbrains.ml.preprocessors

import java.util.regex.Pattern

internal data class InputStringInfo(val inputString: String) {

  val tokens: List<String> = tokenize(inputString)
  val nLetters: Int = inputString.length
  val nTokens: Int = tokens.size

  private fun tokenize(input: String): List<String> {
    // Tokens are runs of word characters or single non-space, non-word characters, so "a+=b" gives
    // a, +, =, b.
    val pattern = Pattern.compile("(\\w+|[^\\w\\s])")
    val matcher = pattern.matcher(input)

    val result: MutableList<String> = mutableListOf()
    while (matcher.find()) {
      result.add(matcher.group())
    }
    return result
  }

  fun normByStr(value: Int): Double {
    return if (inputString.isEmpty()) {
      0.0
    } else {
      value.toDouble() / nLetters
    }
  }

  fun normByTokens(value: Int): Double {
    return if (tokens.isEmpty()) {
      0.0
    } else {
      value.toDouble() / tokens.size
    }
  }

  fun isSpecial(c: Char): Boolean {
    // The characters . , ! and ? count as ordinary punctuation, not special.
    return !c.isLetterOrDigit() && !c.isWhitespace() && !listOf('.', ',', '!', '?').contains(c)
  }
}
