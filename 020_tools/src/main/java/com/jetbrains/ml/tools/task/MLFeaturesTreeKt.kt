/*
 * Runs an ML model over a feature tree, passing it only the features its knownFeatures filter
 * accepts.
 */
@file:JvmName("MLFeaturesTreeKt")

package com.jetbrains.ml.tools.task

import com.jetbrains.ml.api.model.MLModel

fun <P> MLModel<P>.predictForLeaf(leaf: MLFeaturesTree, params: Map<String, Any>): P {
  val features = leaf.extractFeaturesFromRoot(knownFeatures)
  return predict(features, params)
}

fun <P> MLModel<P>.predictForChildren(parent: MLFeaturesTree, params: Map<String, Any>): List<Pair<MLFeaturesTree, P>> {
  // The context comes from the path from the root to the parent, while each child contributes only
  // its own features.
  val contextFeatures = parent.extractFeaturesFromRoot(knownFeatures)
  // children is already a copy, so the items and the zip below see the same set of children.
  val childrenFeatures = parent.children
  val itemsFeatures = childrenFeatures.map { it.extractFeaturesFromHere(knownFeatures) }
  val predictions = predictBatch(contextFeatures, itemsFeatures, params)
  // zip pairs each child with the prediction at the same index and stops at the shorter list, so
  // any surplus on either side is dropped.
  return childrenFeatures.zip(predictions)
}

private fun <K, V> Iterable<Map<K, V>>.joinByUniqueKey(): Map<K, V> {
  val joinedPerKey = mutableMapOf<K, V>()
  for (perUnitMapping in this) {
    for ((key, value) in perUnitMapping) {
      require(key !in joinedPerKey)
      joinedPerKey[key] = value
    }
  }

  return joinedPerKey
}
