/*
 * Collects one ML tree node's logged data: analysis pairs, features grouped by unit, and child
 * nodes. Each node keeps the schema levels from its own downward, and addChild hands each new
 * child those lists minus the first. All mutating methods lock on the node itself, so several
 * threads can add to one node.
 */
package com.jetbrains.ml.building.blocks.logs

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.Feature
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import com.jetbrains.ml.features.api.logs.EventField
import com.jetbrains.ml.features.api.logs.EventPair

class MLLogsTree(private val schemaFeatures: List<Map<MLUnit<*>, List<FeatureDeclaration<*>>>>,
                 private val schemaAnalysis: List<List<EventField<*>>>) {
  val analysis = mutableListOf<EventPair<*>>()
  val features = mutableMapOf<MLUnit<*>, MutableList<Feature>>()
  val children = mutableListOf<MLLogsTree>()

  fun addAnalysis(vararg pairs: EventPair<*>): Boolean = addAnalysis(pairs.toList())

  /**
   * Returns addAll's result, so an empty list gives false.
   */
  fun addAnalysis(eventPair: List<EventPair<*>>) = synchronized(this) { analysis.addAll(eventPair) }

  /**
   * Each unit is added under its own lock, not the whole map at once.
   */
  fun addFeatures(features: Map<MLUnit<*>, List<Feature>>) {
    features.forEach { (unit, unitFeatures) ->
      addFeature(unit, unitFeatures)
    }
  }

  fun addFeature(unit: MLUnit<*>, features: List<Feature>): Unit = synchronized(this) {
    // The first call for a unit creates its list; later calls append, and duplicate features are
    // kept.
    this.features.getOrPut(unit) { mutableListOf() }.addAll(features)
  }

  fun addChild(): MLLogsTree = synchronized(this) {
    // With a two-level schema, root has 2 levels, child 1, grandchild 0, so only the grandchild's
    // addChild throws here.
    if (schemaFeatures.isEmpty()) throw IllegalArgumentException("Logs schema had only three levels")

    MLLogsTree(schemaFeatures.drop(1), schemaAnalysis.drop(1)).also {
      children.add(it)
    }
  }
}
