package com.jetbrains.ml.tools.logs

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.logs.EventField

/**
 * Factories for [MLTreeLogger]s that write tree features and analysis fields to FUS events.
 */
object FusLoggerFactories {
    /**
     * Configure a [MLTreeLogger] that writes all tree features and analysis fields to the same FUS event,
     * named [fusEventName].
     */
    fun withOneEvent(
        fusEventName: String,
        fusEventRegister: FusEventRegister,
        treeFeatures: List<List<FeatureDeclaration<*>>>,
        treeAnalysisFields: List<List<EventField<*>>>
    ): MLTreeLogger {
        // The nested feature and field lists go unchanged into one schema, which this logger pairs
        // with a single event name.
        return MLLoggerOneEvent(fusEventName, fusEventRegister, MLTreeSchema(treeFeatures, treeAnalysisFields))
    }

    /**
     * Configure a [MLTreeLogger] that writes to multiple FUS events, whose names start with [fusEventsPrefix].
     */
    fun withMultipleEvents(
        fusEventsPrefix: String,
        fusEventRegister: FusEventRegister,
        treeFeatures: List<List<FeatureDeclaration<*>>>,
        treeAnalysisFields: List<List<EventField<*>>>
    ): MLTreeLogger {
        // Schema construction matches withOneEvent; only the logger class and the use of a name
        // prefix instead of a full event name differ.
        return MLLoggerMultipleEvents(fusEventsPrefix, fusEventRegister, MLTreeSchema(treeFeatures, treeAnalysisFields))
    }
}
