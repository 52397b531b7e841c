/*
 * Counts tokens shaped like snake_case, then passes the count to normByTokens. A token may start
 * with up to two underscores and needs at least one inner underscore: "__init_value" matches, but
 * "name" and "a__b" do not.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNSnakeCaseWordsClosure : (InputStringInfo) -> Double {
    override fun invoke(strInfo: InputStringInfo): Double = strInfo.normByTokens(
        strInfo.tokens
            .filter { it.matches(Regex("^_?_?[a-zA-Z0-9]+(_[a-zA-Z0-9]+)+\$")) }
            .size
    )
}
