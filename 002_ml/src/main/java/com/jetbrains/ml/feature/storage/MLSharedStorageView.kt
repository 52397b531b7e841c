/*
 * Gives read-only access to the features stored for one unit. Extensions let callers pass plain
 * instances and derive the instance and discriminator from the unit's with.
 */
package com.jetbrains.ml.feature.storage

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureFilter
import kotlin.Pair

interface MLSharedStorageView<T> {
  val unit: MLUnit<T>

  fun peekFeatures(instance: T, discriminator: Any, filter: FeatureFilter, complete: Boolean): List<Feature>
  fun peekFeatures(instances: Collection<Pair<T, Any>>, filter: FeatureFilter, complete: Boolean): Map<MLUnitInstance<T>, List<Feature>>
}

fun <T> MLSharedStorageView<T>.peekFeatures(instance: T, filter: FeatureFilter, complete: Boolean): List<Feature> {
  val unitInstance = unit.with(instance)
  return peekFeatures(unitInstance.instance, unitInstance.discriminator, filter, complete)
}

fun <T> MLSharedStorageView<T>.peekFeatures(instances: Collection<T>, filter: FeatureFilter, complete: Boolean): Map<T, List<Feature>> {
  // Result keys are mapped back from unit instances to raw instances; if two keys share an
  // instance, mapKeys keeps the later one.
  return peekFeatures(instances.map { unit.with(it).let { i -> Pair(i.instance, i.discriminator) } }, filter, complete)
      .mapKeys { (i, _) -> i.instance }
}
