/*
 * Registers one event describing a single ML unit at a given level and returns a closure that logs
 * it. The event always carries the session id, tree location and a features object. An analysis
 * object is added only when analysis declarations were given. That choice also selects the
 * component name, main or additional instance. After registering with analysis declarations, each
 * call to the closure must pass a non-null analysis list.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureDeclaration

@OptIn(InternalMLAPI::class, InternalEventsAPI::class, InternalFeatureAPI::class)
internal object ComponentLevelUnit {

    /**
     * Produces log about the features and analysis of a single ML unit instance.
     */
    fun register(
        eventRegister: FusEventRegister,
        levelI: Int,
        mlUnit: MLUnit<*>,
        features: List<FeatureDeclaration<*>>,
        analysis: List<EventField<*>>?,
    ): (Long, List<Int>, List<Feature>, List<EventPair<*>>?) -> Unit {
        // The same FeatureList that defines the event schema converts the feature values at log
        // time.
        val objectFeatures = FeatureList(features)
        val objectAnalysis = analysis?.let { ObjectDescription(it.toList()) }
        val fieldFeatures = ObjectEventField(
            "features",
            { "ML features of this ML unit" },
            objectFeatures,
        )
        val fieldAnalysis = objectAnalysis?.let {
            ObjectEventField(
                "analysis",
                { "Analysis of this ML unit" },
                it,
            )
        }
        // For example, with analysis declarations present this gives
        // COMPONENT_NAME_MAIN_INSTANCE(levelI, unit name); with null analysis it gives the
        // additional-instance name.
        val componentName = if (fieldAnalysis != null) COMPONENT_NAME_MAIN_INSTANCE else COMPONENT_NAME_ADDITIONAL_INSTANCE
        val event = eventRegister.registerEvent(
            componentName(levelI, mlUnit.name),
            listOfNotNull(
                FIELD_SESSION_ID,
                FIELD_LOCATION_IN_TREE,
                fieldFeatures,
                fieldAnalysis,
            ),
        )
        return { sessionId, locationInTree, features, analysis ->
            val list = mutableListOf<EventPair<*>>()
            list.add(FIELD_SESSION_ID.with(sessionId))
            list.add(FIELD_LOCATION_IN_TREE.with(locationInTree))
            list.add(fieldFeatures.with(objectFeatures.toObjectEventData(features)))
            if (fieldAnalysis != null) {
                // The !! throws NullPointerException when analysis is null here;
                // ComponentLevelData substitutes an empty list instead.
                list.add(fieldAnalysis.with(ObjectEventData(analysis!!.toList())))
            }
            event.log(list)
        }
    }
}
