package com.jetbrains.ml.model

/**
 * Helper that maps feature values to numeric values.
 */
interface FeatureMapper {
    /**
     * Name of the feature this mapper handles.
     */
    val featureName: String

    /**
     * Map input value to a [Double].
     */
    fun asArrayValue(value: Any?): Double
}
