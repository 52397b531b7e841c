package com.jetbrains.ml.feature.storage

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.feature.Feature

interface MLLocalStorageModifier {

  fun <T> putLocalFeatures(
    instance: MLUnitInstance<T>,
    features: Collection<Feature>,
    addToExisting: ExistingFeaturesPolicy = ExistingFeaturesPolicy.REPLACE
  )

  /**
   * A virtual unit has exactly one instance, keyed by Unit, so repeated puts target the same
   * instance.
   */
  fun putLocalFeatures(
    virtualUnit: MLUnit<Unit>,
    features: Collection<Feature>,
    addToExisting: ExistingFeaturesPolicy = ExistingFeaturesPolicy.REPLACE
  ) {
    putLocalFeatures(virtualUnit with Unit, features, addToExisting)
  }

  /**
   * Unlike the overloads below, this one has no default policy, so callers must pick one.
   */
  fun <T> putFeaturesFromStorage(
    storedInstance: MLUnitInstance<T>,
    addToExisting: ExistingFeaturesPolicy
  )

  suspend fun <T : Any> computeAndPutProvidedFeatures(
    instance: MLUnitInstance<T>,
    addToExisting: ExistingFeaturesPolicy = ExistingFeaturesPolicy.REPLACE
  )

  /**
   * Put features computed elsewhere
   */
  fun <T> putPrecomputedProvidedFeatures(
    instance: MLUnitInstance<T>,
    features: Collection<Feature>,
    addToExisting: ExistingFeaturesPolicy = ExistingFeaturesPolicy.REPLACE
  )

  /**
   * Makes a [storedInstance] of [storageName] available in this data storage by copying
   * features from another MLFeaturesStorage.
   */
  fun <T> putFeaturesFromStorage(
    storageName: MLUnit<T>,
    storedInstance: T,
    addToExisting: ExistingFeaturesPolicy = ExistingFeaturesPolicy.REPLACE
  ) {
    // Pairs the unit with the stored value to form the instance, then copies its features.
    putFeaturesFromStorage(storageName with storedInstance, addToExisting)
  }

  /**
   * Makes a virtual instance of [storageName] available in this data storage by copying
   * features from another MLFeaturesStorage.
   */
  fun putFeaturesFromStorage(
    storageName: MLUnit<Unit>,
    addToExisting: ExistingFeaturesPolicy = ExistingFeaturesPolicy.REPLACE
  ) {
    putFeaturesFromStorage(storageName with Unit, addToExisting)
  }
}
