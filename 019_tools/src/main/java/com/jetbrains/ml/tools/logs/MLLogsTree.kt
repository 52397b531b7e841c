package com.jetbrains.ml.tools.logs

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.logs.EventPair

/**
 * Data class representing a node in the tree structure for session logging.
 *
 * Each node can contain:
 * - Features: inputs that were fed into the model for the prediction
 * - Analysis: results of the prediction
 * - Children: nested sessions
 */
class MLLogsTree(
  features: Collection<Feature> = emptyList(),
  analysis: Collection<EventPair<*>> = emptyList(),
  children: Collection<MLLogsTree> = emptyList(),
) {
  /**
   * The given collections are copied into lists this node owns, so later changes to the caller's
   * collections do not reach the tree.
   */
  private val analysisList: MutableList<EventPair<*>> = analysis.toMutableList()
  private val featuresList: MutableList<Feature> = features.toMutableList()
  private val childrenList: MutableList<MLLogsTree> = children.toMutableList()

  /**
   * These getters return the backing lists themselves, typed read-only, so they show items added
   * later.
   */
  val analysis: List<EventPair<*>>
    get() = analysisList
  val features: List<Feature>
    get() = featuresList
  val children: List<MLLogsTree>
    get() = childrenList

  fun addAnalysis(vararg pairs: EventPair<*>): Boolean = addAnalysis(pairs.toList())

  /**
   * Returns addAll's result, which is false only when the list passed in is empty.
   */
  fun addAnalysis(eventPair: List<EventPair<*>>): Boolean =
    synchronized(this) {
      analysisList.addAll(eventPair)
    }

  fun addFeatures(features: List<Feature>) {
    synchronized(this) {
      featuresList.addAll(features)
    }
  }

  fun addFeatures(vararg features: Feature) = addFeatures(features.toList())

  /**
   * Each node locks only on itself; adding to a child takes the child's lock, not this one.
   */
  fun addEmptyChild() =
    synchronized(this) {
      val child = MLLogsTree()
      childrenList.add(child)
      child
    }

  /**
   * The child is added as is, not copied; attaching the same child twice lists it twice.
   */
  fun attachChild(child: MLLogsTree) =
    synchronized(this) {
      childrenList.add(child)
      child
    }

  fun addChild(
    features: List<Feature> = emptyList(),
    analysis: List<EventPair<*>> = emptyList(),
  ) = synchronized(this) {
    val child = MLLogsTree(features, analysis)
    childrenList.add(child)
    child
  }
}
