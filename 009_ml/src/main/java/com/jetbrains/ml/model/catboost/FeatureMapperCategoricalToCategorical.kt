/*
 * Passes a string feature through as a categorical column, using the configured default for null.
 * It can also add a numerical UNDEFINED indicator, and both parts go into one DatasetRow.
 */
package com.jetbrains.ml.model.catboost

import com.jetbrains.ml.feature.FeatureValueType
import com.jetbrains.ml.model.classical.DatasetRow
import kotlinx.serialization.json.JsonObject

internal class FeatureMapperCategoricalToCategorical(
    private val featureName: String,
    jsonObject: JsonObject
): FeatureMapper {
    private val defaultValue = getDefaultString(jsonObject)
    private val useUndefined = getUseUndefined(jsonObject)

    override fun <T> createColumns(type: FeatureValueType<T>, value: Any?): DatasetRow {
        // The numerical part holds only the indicator and stays empty when useUndefined is false.
        val numerical = buildMap<String, Float> {
            if (useUndefined) {
                put("$featureName=UNDEFINED", if (value == null) 1.0f else 0.0f)
            }
        }

        val categorical = buildMap<String, String> {
            // Any value that is neither a string nor null throws IllegalArgumentException through
            // require(false).
            if (value is String) {
                put(featureName, value)
            } else if (value == null) {
                put(featureName, defaultValue)
            } else {
                require(false) {
                    "Feature $featureName accepts strings, but the value was $value"
                }
            }
        }

        return DatasetRow(numerical, categorical)
    }
}
