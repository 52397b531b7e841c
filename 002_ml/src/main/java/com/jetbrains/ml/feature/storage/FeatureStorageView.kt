package com.jetbrains.ml.feature.storage

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureFilter

/**
 * Read-only view to a [FeatureStorage] with features computed on
 * some MLUnit instances of type [T].
 */
interface FeatureStorageView<T : Any> {

    val unit: MLUnit<T>

    /**
     * Each pair is an instance and its discriminator. The result is keyed by the unit instance
     * built from both.
     */
    fun peekFeatures(
        instances: Collection<Pair<T, Any>>,
        filter: FeatureFilter,
        complete: Boolean
    ): Map<MLUnitInstance<T>, List<Feature>>

    /**
     * Single-instance form of the batch call, with an explicit discriminator.
     */
    fun peekFeatures(instance: T, discriminator: Any, filter: FeatureFilter, complete: Boolean): List<Feature>

}
