/*
 * Converts an API Feature back into the ParsedFeature form, copying its string views so numeric
 * text carries over unchanged.
 */
@file:JvmName("ParsedFeatureKt")

package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.Feature

/**
 * An embedding with no items yields an IntegerArray or FloatingArray with no items, which still
 * serializes as [].
 */
fun Feature.toSerializedFeature(): ParsedFeature = when (this) {
    is Feature.Floating -> ParsedFeature.Floating(asFloatString = floatingAsString)
    is Feature.Integer -> ParsedFeature.Integer(asIntegerString = integerAsString)
    is Feature.Null -> ParsedFeature.Null
    is Feature.Boolean -> ParsedFeature.Boolean(value = booleanValue)
    is Feature.String -> ParsedFeature.String(value = stringValue)
    is Feature.IntegerEmbedding -> ParsedFeature.IntegerArray(items = integersAsStrings.map { ParsedFeature.Integer(asIntegerString = it) })
    is Feature.FloatingEmbedding -> ParsedFeature.FloatingArray(items = floatsAsStrings.map { ParsedFeature.Floating(asFloatString = it) })
}
