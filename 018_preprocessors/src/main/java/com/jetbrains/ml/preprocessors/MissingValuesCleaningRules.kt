/*
 * Per-feature cleaning settings: replacement default, undefined-flag switch, NaN/infinity
 * switches.
 */
package com.jetbrains.ml.preprocessors

import com.jetbrains.ml.api.feature.Feature

public data class MissingValuesCleaningRules(
    val defaultValue: Feature,
    val addUndefined: Boolean,
    val nanIsMissing: Boolean,
    val infinityIsMissing: Boolean
)
