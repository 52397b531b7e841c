/*
 * Pairs a token with the context strings it is compared against.
 */
package com.jetbrains.ml.building.blocks.features

data class TokenInContext(val context: List<String>, val token: String)
