/*
 * Maps an existing Feature back into its ParsedFeature variant. Numbers use the feature's own
 * string forms, so their digits carry through unchanged. Because the when has no else branch, it
 * must cover every Feature case.
 */
@file:JvmName("ParsedFeatureKt")

package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.Feature

fun Feature.toSerializedFeature(): ParsedFeature = when (this) {
    is Feature.Floating -> ParsedFeature.Floating(floatingAsString)
    is Feature.Integer -> ParsedFeature.Integer(integerAsString)
    is Feature.Null -> ParsedFeature.Null
    is Feature.Boolean -> ParsedFeature.Boolean(booleanValue)
    is Feature.String -> ParsedFeature.String(stringValue)
    is Feature.IntegerEmbedding -> ParsedFeature.IntegerArray(integersAsStrings.map(ParsedFeature::Integer))
    is Feature.FloatingEmbedding -> ParsedFeature.FloatingArray(floatsAsStrings.map(ParsedFeature::Floating))
}
