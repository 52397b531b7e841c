/*
 * Builds a tree of log records level by level. Each node collects analysis event pairs and
 * per-unit feature lists. addChild creates a child whose schemas drop the first entry. Changes
 * lock on the node itself, so threads may fill one node together, while each child has its own
 * lock.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureDeclaration

class MLLogsTreeBuilder (
    private val schemaFeatures: List<Map<MLUnit<*>, List<FeatureDeclaration<*>>>>,
    private val schemaAnalysis: List<List<EventField<*>>>
) : MLLogsTree() {

    override val analysis: MutableList<EventPair<*>> = mutableListOf()

    override val features: MutableMap<MLUnit<*>, MutableList<Feature>> = mutableMapOf()

    override val children: MutableList<MLLogsTree> = mutableListOf()

    fun addAnalysis(vararg pairs: EventPair<*>): Boolean = addAnalysis(pairs.toList())

    fun addAnalysis(eventPair: List<EventPair<*>>) = synchronized(this) {
        analysis.addAll(eventPair)
    }

    fun addFeatures(features: Map<MLUnit<*>, List<Feature>>) {
        for ((unit, unitFeatures) in features) {
            addFeature(unit, unitFeatures)
        }
    }

    fun addFeature(unit: MLUnit<*>, features: List<Feature>) {
        synchronized(this) {
            // Creates the unit's list on first use; later calls for the same unit append to it,
            // keeping duplicates.
            val unitList = this.features.getOrPut(unit) { mutableListOf() }
            unitList.addAll(features)
        }
    }

    fun addChild(): MLLogsTreeBuilder = synchronized(this) {
        // Each level uses up one schema entry. With two entries, the root and its child may add
        // children, but the grandchild throws IllegalArgumentException.
        require(schemaFeatures.isNotEmpty()) {
            "Logs schema had only three levels"
        }
        val entity = MLLogsTreeBuilder(
            schemaFeatures = schemaFeatures.drop(1),
            schemaAnalysis = schemaAnalysis.drop(1),
        )
        // The child is registered before it is returned, so the caller fills a node already in the
        // tree.
        children.add(entity)
        entity
    }
}
