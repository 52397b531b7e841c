/*
 * Declares the string feature that carries the raw input, lists the features in a fixed order, and
 * gives a factory that turns an extraction function into a JetEnryFeature. The closure objects in
 * this package have type (InputStringInfo) -> Double, so each fits the factory's extract
 * parameter.
 */
package com.jetbrains.ml.preprocessors

import com.jetbrains.ml.api.feature.FeatureDeclaration

val INPUT_STRING = FeatureDeclaration.string("input_string")

/**
 * Each entry appears once, and this list sets the order in which the features are listed.
 */
internal val allFeatures: List<JetEnryFeature<*>> = listOf(
    JetEnryFeatures.nAlphanumericTokens,
    JetEnryFeatures.maxNestedBrackets,
    JetEnryFeatures.nAssignmentOperators,
    JetEnryFeatures.nCommonCodeKeywords,
    JetEnryFeatures.nUniqueSpecialCharacters,
    JetEnryFeatures.nSnakeCaseWords,
    JetEnryFeatures.avgWordLength,
    JetEnryFeatures.nCamelCaseWords,
    JetEnryFeatures.nDash,
    JetEnryFeatures.nTokensSpecialCharacters,
    JetEnryFeatures.nNormalSpecialCharacters,
    JetEnryFeatures.nSpecialCharacters,
    JetEnryFeatures.nPascalCaseWords,
    JetEnryFeatures.nNumericLiterals,
    JetEnryFeatures.nBrackets,
    JetEnryFeatures.nCommonOperators,
    JetEnryFeatures.nNonLatinLetters,
    JetEnryFeatures.nUppercaseLetters,
    JetEnryFeatures.nSuperSpecialCharacters,
    JetEnryFeatures.nQuotedStrings,
    JetEnryFeatures.nWordsInCommandsList,
    JetEnryFeatures.nTokensInNlList,
    JetEnryFeatures.maxVowelsInARow,
    JetEnryFeatures.maxConsonantsInARow
)

/**
 * Builds an anonymous JetEnryFeature bound to the given declaration whose extraction defers to the
 * supplied function.
 */
internal fun <T : Any> jetEnryFeature(
    declaration: FeatureDeclaration<T>,
    extract: (InputStringInfo) -> T
): JetEnryFeature<T> {
    return object : JetEnryFeature<T>(declaration) {
        override fun extract(strInfo: InputStringInfo): T {
            // This calls the enclosing function's extract parameter, not the member, because a
            // local name takes priority over a member, so it does not recurse.
            return extract(strInfo)
        }
    }
}
