/*
 * Counts tokens with two or more capital-led segments, each capital followed by a word character,
 * e.g. "FooBar" but not "Foo"; result via normByTokens.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNPascalCaseWordsClosure : (InputStringInfo) -> Double {
  override fun invoke(strInfo: InputStringInfo): Double {
    val pascalCaseRegex = Regex("^[A-Z]\\w+([A-Z]\\w+)+$")
    val countNPascalCase =
      strInfo.tokens.count {
        it.matches(pascalCaseRegex)
      }

    return strInfo.normByTokens(countNPascalCase)
  }
}
