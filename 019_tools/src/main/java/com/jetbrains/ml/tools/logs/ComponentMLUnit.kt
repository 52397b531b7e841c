/*
 * Turns feature declarations and analysis fields into a single logged event for one level's main
 * instance. register builds the object descriptions and the event schema once, registers them, and
 * returns a closure. Each call to that closure logs the session id, tree location, feature values
 * and analysis values as one event. Feature values go through FeatureListDescription, while
 * analysis pairs are wrapped unchanged.
 */
package com.jetbrains.ml.tools.logs

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.logs.EventField
import com.jetbrains.ml.api.logs.EventPair
import com.jetbrains.ml.api.logs.ObjectDescription
import com.jetbrains.ml.api.logs.ObjectEventData
import com.jetbrains.ml.api.logs.ObjectEventField

object ComponentMLUnit {
    fun register(
        eventRegister: FusEventRegister,
        levelI: Int,
        features: List<FeatureDeclaration<*>>,
        analysis: List<EventField<*>>,
    ): ((sessionId: Long, locationInTree: List<Int>, features: List<Feature>, analysis: List<EventPair<*>>) -> Unit) {
        val objectFeatures = FeatureListDescription(features)
        val objectAnalysis = ObjectDescription(analysis)

        val fieldFeatures = ObjectEventField("features", objectFeatures, { "Features" })
        val fieldAnalysis = ObjectEventField("analysis", objectAnalysis, { "Analysis" })

        val eventLogger = eventRegister.registerEvent(
            COMPONENT_NAME_MAIN_INSTANCE(levelI),
            listOfNotNull(
                FIELD_SESSION_ID,
                FIELD_LOCATION_IN_TREE,
                fieldFeatures,
                fieldAnalysis,
            )
        )

        // The returned logger captures the descriptions and the registered event, so registration
        // happens once per register call and every log call reuses it.
        return { sessionId, locationInTree, featuresValues, analysisValues ->
            eventLogger.log(
                buildList {
                    add(FIELD_SESSION_ID with sessionId)
                    add(FIELD_LOCATION_IN_TREE with locationInTree.toIntArray())
                    add(fieldFeatures with objectFeatures.buildObjectEventData(featuresValues))
                    add(fieldAnalysis with ObjectEventData(analysisValues))
                }
            )
        }
    }
}
