/*
 * Declares one event field per feature declaration when built, then turns a list of feature values
 * into event data for those fields.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureDeclaration

/**
 * Represents an unnamed list of features
 */
class FeatureList(featureDeclarations: List<FeatureDeclaration<*>>) : ObjectDescription() {
    init {
        for (featureDeclaration in featureDeclarations) {
            field(featureDeclaration.toEventField())
        }
    }

    fun buildObjectEventData(features: List<Feature>): ObjectEventData {
        // Features whose toEventPair() gives null are left out of the event data.
        return ObjectEventData(features.mapNotNull { it.toEventPair() })
    }
}
