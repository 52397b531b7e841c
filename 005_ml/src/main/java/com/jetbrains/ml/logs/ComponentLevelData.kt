/*
 * Builds, for one tree level, a logger that emits one event per ML unit instance held in a node's
 * runtime data. Registration creates a unit logger for each unit that has feature declarations.
 * The returned closure then walks the node's instances, finds each one's unit logger and passes it
 * the instance's features and the node's analysis for that unit.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureDeclaration
import com.jetbrains.ml.tree.MLNode

@OptIn(InternalEventsAPI::class, InternalMLAPI::class, InternalFeatureAPI::class)
internal object ComponentLevelData {

    /**
     * Produces log about data instances in [MLNode.runtimeData] of the node.
     */
    fun register(
        eventRegister: FusEventRegister,
        levelI: Int,
        features: Map<MLUnit<*>, List<FeatureDeclaration<*>>>,
        mainAnalysis: Map<MLUnit<*>, List<EventField<*>>>,
    ): (Long, List<Int>, MLNode<*, *>) -> Unit {
        // Every unit key in features needs an entry in mainAnalysis, otherwise getValue throws
        // during registration rather than at log time.
        val mainUnitsLoggers: Map<MLUnit<*>, (Long, List<Int>, List<Feature>, List<EventPair<*>>?) -> Unit> =
            features.entries.associate { (levelUnit, features) ->
                levelUnit to ComponentLevelUnit.register(
                    eventRegister = eventRegister,
                    levelI = levelI,
                    mlUnit = levelUnit,
                    features = features,
                    analysis = mainAnalysis.getValue(levelUnit),
                )
            }
        return { sessionId, locationInTree, node ->
            for (instance in node.runtimeData.units.instances) {
                // Throws if an instance's unit was absent from the features map given at
                // registration.
                val unitLogger = mainUnitsLoggers.getValue(instance.mlUnit)
                val list = node.runtimeData.features.peekFeatures(instance, pop = true)
                // A missing analysis becomes an empty list, so the unit logger never receives null
                // from this caller.
                val list1 = node.analysis.get(instance.mlUnit) ?: emptyList()
                unitLogger(sessionId, locationInTree, list, list1)
            }
        }
    }
}
