/*
 * Defines the named features computed from one preprocessed string, each pairing a
 * FeatureDeclaration (a feature name and value kind) with a function of the string's info object
 * through jetEnryFeature. Most features pass a separate closure object. inputString, avgWordLength
 * and maxConsonantsInARow compute inline from the info's tokens, its nTokens count or its raw
 * inputString. The object also holds three word lists: shell commands, programming keywords and
 * natural-language words. Property initializers run top to bottom when the object is first
 * accessed, so the lists are assigned only after every feature has been built.
 */
package com.jetbrains.ml.preprocessors

import com.jetbrains.ml.api.feature.FeatureDeclaration

internal object JetEnryFeatures {
    /**
     * Rebuilds a string from the tokens joined by single spaces, so tokens ["x", "=", "1"] give "x
     * = 1" whatever separators the raw input had.
     */
    val inputString: JetEnryFeature<String> = jetEnryFeature(FeatureDeclaration.string("input_string")) { strInfo ->
        strInfo.tokens.joinToString(" ")
    }

    /**
     * From here on a named closure object replaces the lambda; the value comes from that object,
     * and this line fixes only the feature name and the Double kind.
     */
    val nAlphanumericTokens: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_alphanumeric_tokens"), JetEnryFeaturesNAlphanumericTokensClosure)

    /**
     * Declared with FeatureDeclaration.int and typed JetEnryFeature<Int>, unlike the Double counts
     * around it, so the declaration kind and the generic type must change together.
     */
    val maxNestedBrackets: JetEnryFeature<Int> =
        jetEnryFeature(FeatureDeclaration.int("max_nested_brackets"), JetEnryFeaturesMaxNestedBracketsClosure)

    val nAssignmentOperators: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_assignment_operators"), JetEnryFeaturesNAssignmentOperatorsClosure)

    val nCommonCodeKeywords: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_common_code_keywords"), JetEnryFeaturesNCommonCodeKeywordsClosure)

    val nUniqueSpecialCharacters: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_unique_special_characters"), JetEnryFeaturesNUniqueSpecialCharactersClosure)

    val nSnakeCaseWords: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_snake_case_words"), JetEnryFeaturesNSnakeCaseWordsClosure)

    /**
     * Mean token length, taken over the tokens rather than the raw string, so separators between
     * tokens never add to it.
     */
    val avgWordLength: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("avg_word_length")) { strInfo ->
            if (strInfo.nTokens > 0) {
                // Divides by nTokens rather than tokens.size. Example: tokens ["ab", "cde"] give 5
                // / 2 = 2.5.
                strInfo.tokens.sumOf { it.length }.toDouble() / strInfo.nTokens
            } else {
                // Zero tokens map to 0.0, the same value an all-empty-token input cannot reach,
                // since lengths are summed.
                0.0
            }
        }

    val nCamelCaseWords: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_camel_case_words"), JetEnryFeaturesNCamelCaseWordsClosure)

    val nDash: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_dash"), JetEnryFeaturesNDashClosure)

    val nTokensSpecialCharacters: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_tokens_special_characters"), JetEnryFeaturesNTokensSpecialCharactersClosure)

    val nNormalSpecialCharacters: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_normal_special_characters"), JetEnryFeaturesNNormalSpecialCharactersClosure)

    val nSpecialCharacters: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_special_characters"), JetEnryFeaturesNSpecialCharactersClosure)

    val nPascalCaseWords: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_pascal_case_words"), JetEnryFeaturesNPascalCaseWordsClosure)

    val nNumericLiterals: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_numeric_literals"), JetEnryFeaturesNNumericLiteralsClosure)

    val nBrackets: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_brackets"), JetEnryFeaturesNBracketsClosure)

    val nCommonOperators: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_common_operators"), JetEnryFeaturesNCommonOperatorsClosure)

    val nNonLatinLetters: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_non_latin_letters"), JetEnryFeaturesNNonLatinLettersClosure)

    val nUppercaseLetters: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_uppercase_letters"), JetEnryFeaturesNUppercaseLettersClosure)

    val nSuperSpecialCharacters: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_super_special_characters"), JetEnryFeaturesNSuperSpecialCharactersClosure)

    val nQuotedStrings: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_quoted_strings"), JetEnryFeaturesNQuotedStringsClosure)

    val nWordsInCommandsList: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_words_in_commands_list"), JetEnryFeaturesNWordsInCommandsListClosure)

    val nTokensInNlList: JetEnryFeature<Double> =
        jetEnryFeature(FeatureDeclaration.double("n_tokens_in_nl_list"), JetEnryFeaturesNTokensInNlListClosure)

    /**
     * Another Int feature, paired like maxNestedBrackets with FeatureDeclaration.int.
     */
    val maxVowelsInARow: JetEnryFeature<Int> =
        jetEnryFeature(FeatureDeclaration.int("max_vowels_in_a_row"), JetEnryFeaturesMaxVowelsInARowClosure)

    /**
     * Longest run of consecutive ASCII consonant letters, scanning the raw input string rather
     * than the tokens, so runs continue across token boundaries only when no separator intervenes.
     * Example: in "strength", "str" is ended by 'e' and "ngth" gives 4, so the result is 4.
     */
    val maxConsonantsInARow: JetEnryFeature<Int> =
        jetEnryFeature(FeatureDeclaration.int("max_consonants_in_a_row")) { strInfo ->
            val consonants = "bcdfghjklmnpqrstvwxyzBCDFGHJKLMNPQRSTVWXYZ"

            // Stays 0 for an empty input or one with no listed consonants.
            var maxConsonants = 0
            var currentConsonants = 0

            // Walks every Char, so digits, spaces, punctuation, vowels and non-ASCII letters all
            // end a run.
            for (c in strInfo.inputString) {
                // 'y' and 'Y' count as consonants, so "rhythm" yields a run of 6.
                if (c in consonants) {
                    // The maximum is updated inside the loop, so a run that reaches the end of the
                    // string is counted without a check after the loop.
                    currentConsonants++
                    maxConsonants = maxOf(maxConsonants, currentConsonants)
                } else {
                    currentConsonants = 0
                }
            }

            maxConsonants
        }

    /**
     * Lowercase shell command names. Some entries also appear in other lists: "find" and "who" are
     * in NATURAL_LANGUAGE_WORDS_LIST, and "export" is in COMMON_KEYWORDS.
     */
    internal val COMMANDS_LIST: List<String> = listOf(
        "cp", "cat", "find", "grep", "ls", "echo", "chmod", "chown", "mv", "rm",
        "touch", "mkdir", "rmdir", "pwd", "cd", "ln", "ps", "kill", "df", "du",
        "tar", "gzip", "gunzip", "unzip", "ping", "curl", "wget", "scp", "ssh", "sudo",
        "service", "systemctl", "nano", "vim", "top", "htop", "uname", "ifconfig", "ip", "netstat",
        "who", "uptime", "free", "head", "tail", "less", "more", "history", "alias", "export",
        "env"
    )

    /**
     * Lowercase keywords taken from many languages, such as "elif", "fn", "func" and "val".
     * Because this list is initialized after the features, it is not yet set while jetEnryFeature
     * runs for them.
     */
    internal val COMMON_KEYWORDS: List<String> = listOf(
        "when", "new", "signed", "sealed", "self", "yield", "where", "false", "continue", "catch",
        "end", "package", "typedef", "sizeof", "protected", "unless", "throw", "extern", "volatile", "foreach",
        "trait", "namespace", "struct", "function", "for", "assert", "async", "throws", "switch", "short",
        "try", "default", "final", "nil", "do", "true", "if", "class", "await", "require",
        "null", "long", "public", "static", "implements", "abstract", "type", "use", "while", "const",
        "as", "object", "import", "goto", "super", "of", "override", "this", "internal", "double",
        "finally", "case", "then", "synchronized", "begin", "typeof", "private", "void", "with", "break",
        "def", "extends", "enum", "char", "union", "return", "export", "instanceof", "inline", "let",
        "interface", "else", "unsigned", "in", "int", "delete", "until", "var", "val", "operator",
        "float", "elif", "fn", "bool", "auto", "func", "using", "del", "undefined"
    )

    /**
     * Entries are not all single words: "in detail" and "for example" contain a space and
     * "step-by-step" contains hyphens. "when" and "function" also appear in COMMON_KEYWORDS.
     */
    internal val NATURAL_LANGUAGE_WORDS_LIST: List<String> = listOf(
        "create", "generate", "write", "list", "find", "build", "explain", "describe", "show", "tell",
        "solve", "calculate", "answer", "translate", "analyze", "provide", "suggest", "what", "why", "how",
        "who", "when", "where", "which", "can", "could", "would", "should", "is", "are",
        "does", "do", "will", "has", "have", "could", "should", "might", "would", "must",
        "please", "give", "help", "define", "add", "quickly", "briefly", "clearly", "precisely", "exactly",
        "step-by-step", "in detail", "for example", "summary", "code", "solution", "output", "results", "text", "instructions",
        "steps", "function", "script", "process", "reason", "example", "context", "a", "an", "the",
        "that", "this", "these", "those"
    )
}
