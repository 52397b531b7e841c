/*
 * Describes a list of feature declarations as an event object. The constructor adds one field per
 * declaration, and buildObjectEventData turns feature values into event pairs.
 */
package com.jetbrains.ml.tools.logs

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.logs.ObjectDescription
import com.jetbrains.ml.api.logs.ObjectEventData

class FeatureListDescription(
    featureDeclarations: List<FeatureDeclaration<*>>
): ObjectDescription() {
    init {
        featureDeclarations.forEach { field(toEventField(it)) }
    }

    fun buildObjectEventData(features: List<Feature>): ObjectEventData {
        // Features for which toEventPair returns null are dropped.
        val eventPairs = features
            .mapNotNull { featureValue ->
                toEventPair(featureValue)
            }
        return ObjectEventData(eventPairs)
    }
}
