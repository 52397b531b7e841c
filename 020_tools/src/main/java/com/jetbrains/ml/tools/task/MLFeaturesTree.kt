/*
 * Holds the features of one node in a session tree and grows the tree level by level. Children
 * made by addChild share the root's filter, id and single read-write lock, and each remembers
 * every node above it.
 */
package com.jetbrains.ml.tools.task

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.feature.FeatureFilter.Companion.filterWith
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class MLFeaturesTree internal constructor(
  private val featureFilter: FeatureFilter,
  private val schema: List<List<FeatureDeclaration<*>>>,
  private val upperNodes: List<MLFeaturesTree>,
  private val lock: ReentrantReadWriteLock,
  val id: Long,
) {

  private val featuresMutable = mutableListOf<Feature>()
  private val childrenMutable = mutableListOf<MLFeaturesTree>()

  /**
   * Returns a copy taken under the lock, so children added later do not appear in it.
   */
  val children: List<MLFeaturesTree>
    get() = lock.read { childrenMutable.toList() }

  val features: List<Feature>
    get() = lock.read { featuresMutable.toList() }

  /**
   * Features the filter rejects are dropped first. The result is true only if at least one feature
   * was stored, so empty input returns false.
   */
  fun putFeatures(features: Collection<Feature>): Boolean = lock.write {
    featuresMutable.addAll(features.filterWith(featureFilter))
  }

  fun putFeatures(vararg features: Feature): Boolean {
    return putFeatures(features.toList())
  }

  fun addChild(): MLFeaturesTree = lock.write {
    // Each child gets the schema minus its first level. A root with a one-level schema can add one
    // child, and that child, with an empty schema, cannot add any.
    require(schema.isNotEmpty()) {
      "The bottom level of the feature tree has been reached"
    }

    MLFeaturesTree(
      featureFilter = featureFilter,
      schema = schema.drop(1),
      upperNodes = upperNodes + this,
      lock = lock,
      id = id,
    ).also {
      childrenMutable.add(it)
    }
  }

  fun extractFeaturesFromRoot(featureFilter: FeatureFilter): List<Feature> {
    // Features come root first and end with this node's own. Each node's list is read under the
    // shared lock separately.
    return (upperNodes + this).flatMap { node -> node.features.filterWith(featureFilter) }
  }

  fun extractFeaturesFromHere(featureFilter: FeatureFilter): List<Feature> {
    return features.filterWith(featureFilter)
  }
}
