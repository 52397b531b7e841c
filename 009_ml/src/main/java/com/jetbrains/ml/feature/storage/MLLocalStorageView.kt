/*
 * Gives read-only access to stored instances and their features. The get operators return only
 * completely computed features, and the unit-based get first resolves exactly one instance.
 */
package com.jetbrains.ml.feature.storage

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.feature.Feature

interface MLLocalStorageView {
  fun <T> getInstances(unit: MLUnit<T>): List<MLUnitInstance<T>>

  /**
   * Get all stored features for the specified instance, or only the completely computed features subset if requested
   */
  fun peekFeatures(instance: MLUnitInstance<*>, complete: Boolean): List<Feature>


  fun peekFeatures(instances: Collection<MLUnitInstance<*>>, requireCompleteness: Boolean): Map<MLUnitInstance<*>, List<Feature>>

  operator fun get(instance: MLUnitInstance<*>): List<Feature> {
    return peekFeatures(instance, true)
  }

  operator fun get(unit: MLUnit<*>): List<Feature> {
    val instances = getInstances(unit)
    // require throws IllegalArgumentException for zero or several instances, so two stored
    // instances of a unit make this lookup fail rather than pick one.
    require(instances.isNotEmpty()) { "This storage does not contain instances of $unit" }
    require(instances.size == 1) { "This storage contains more than one instance of $unit: $instances" }
    return get(instances.first())
  }
}
