/*
 * Counts tokens that begin with lowercase letters or digits followed by capital-led segments, e.g.
 * "getValue" but not "getX", via normByTokens.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNCamelCaseWordsClosure : (InputStringInfo) -> Double {
  override fun invoke(strInfo: InputStringInfo): Double {
    val camelCaseRegex = Regex("^[a-z0-9]+([A-Z]\\w+)+$")
    val countNCamelCase =
      strInfo.tokens.count {
        it.matches(camelCaseRegex)
      }

    return strInfo.normByTokens(countNCamelCase)
  }
}
