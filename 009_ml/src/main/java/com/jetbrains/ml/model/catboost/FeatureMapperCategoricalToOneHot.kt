/*
 * One-hot encodes a string feature over a given list, where the names UNDEFINED and OTHER are not
 * categories but switch on extra columns.
 */
package com.jetbrains.ml.model.catboost

import com.jetbrains.ml.feature.FeatureValueType
import com.jetbrains.ml.model.classical.DatasetRow

internal class FeatureMapperCategoricalToOneHot(
    private val featureName: String,
    jsonObject: List<String>
): FeatureMapper {
    private val categories = jsonObject.filter { it != "UNDEFINED" && it != "OTHER" }
    private val putUndefined = "UNDEFINED" in jsonObject
    private val putOther = "OTHER" in jsonObject

    override fun <T> createColumns(type: FeatureValueType<T>, value: Any?): DatasetRow {
        // Only null or a String is accepted; anything else throws IllegalArgumentException.
        require(value == null || value is String)

        return DatasetRow.ofNumerical {
            for (category in categories) {
                set("$featureName=$category", if (value == category) 1.0f else 0.0f)
            }
            if (putUndefined) {
                set("$featureName=UNDEFINED", if (value == null) 1.0f else 0.0f)
            }
            // With categories [a, b] plus OTHER, value c gives a=0, b=0, OTHER=1; null also gives
            // OTHER=1 because null is not in the list.
            if (putOther) {
                set("$featureName=OTHER", if (value !in categories) 1.0f else 0.0f)
            }
        }
    }
}
