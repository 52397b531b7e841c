/*
 * Maps a numeric feature to one float column, with an optional indicator column for a missing
 * value; the default and the flag are read from the JSON config.
 */
package com.jetbrains.ml.model.catboost

import com.jetbrains.ml.feature.FeatureValueType
import com.jetbrains.ml.model.classical.DatasetRow
import kotlinx.serialization.json.JsonObject

internal class FeatureMapperNumericalToFloat(
    private val featureName: String,
    jsonObject: JsonObject
): FeatureMapper {
    private val defaultValue = getDefaultFloat(jsonObject)
    private val useUndefined = getUseUndefined(jsonObject)

    override fun <T> createColumns(type: FeatureValueType<T>, value: Any?): DatasetRow = DatasetRow.ofNumerical {
        // Any Number is converted to Float, so Int 3 becomes 3.0f; null takes the configured
        // default and other types throw IllegalArgumentException.
        if (value is Number) {
            set(featureName, value.toFloat())
        } else if (value == null) {
            set(featureName, defaultValue)
        } else {
            require(false) {
                "Feature $featureName accepts numerical values, but the value was $value"
            }
        }

        // The indicator is 1.0 only for null, marking rows where the default was substituted.
        if (useUndefined) {
            set("$featureName=UNDEFINED", if (value == null) 1.0f else 0.0f)
        }
    }
}
