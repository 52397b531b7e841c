/*
 * Logs a tree of MLLogsTree nodes as one "node_data" event per node, with its own event schema for
 * each depth. register sets up the current depth from the first lists and recurses on the rest.
 * The returned closure logs a node, then passes each child to the next depth's closure.
 */
package com.jetbrains.ml.tools.logs

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.logs.EventField
import com.jetbrains.ml.api.logs.ObjectEventField

object ComponentNode {
    fun register(
        eventRegister: FusEventRegister,
        levelI: Int,
        features: List<List<FeatureDeclaration<*>>>,
        analysis: List<List<EventField<*>>>
    ): ((sessionId: Long, locationInTree: List<Int>, node: MLLogsTree) -> Unit) {
        // Only the first lists describe this depth. features and analysis must be non-empty, and
        // analysis needs at least as many lists as features, otherwise first() throws at a deeper
        // level.
        val currFeatures = FeatureListDescription(features.first())

        val fieldFeatures = ObjectEventField("features", currFeatures, { "Features" })

        val eventLogger = eventRegister.registerEvent(
            "node_data",
            listOf(
                FIELD_SESSION_ID,
                FIELD_LOCATION_IN_TREE,
                FIELD_MAIN_INSTANCES,
                FIELD_N_NESTED,

                fieldFeatures,
                *analysis.first().toTypedArray()
            )
        )

        // Children get a logger while more than one declaration list is left; each nested call
        // drops the top one.
        val childrenRegister = if (features.size >= 2)
            register(
                eventRegister,
                levelI + 1,
                features.drop(1),
                analysis.drop(1)
            )
        else
            null

        return { sessionId, locationInTree, node ->
            eventLogger.log(
                FIELD_SESSION_ID with sessionId,
                FIELD_LOCATION_IN_TREE with locationInTree.toIntArray(),
                FIELD_MAIN_INSTANCES with node.features.size,
                FIELD_N_NESTED with node.children.size,

                fieldFeatures with currFeatures.buildObjectEventData(node.features),
                *node.analysis.toTypedArray()
            )

            // Each child's location is the parent's location plus the child's index, so [0] with
            // child 2 gives [0, 2]. At the last declared depth, children are not logged.
            childrenRegister?.let {
                node.children.forEachIndexed { i, child ->
                    it(sessionId, locationInTree + i, child)
                }
            }
        }
    }
}
