/*
 * Pairs a token with the list of context strings it is compared against.
 */
package com.jetbrains.ml.tools.features

data class TokenInContext(val context: List<String>, val token: String)
