/*
 * Convenience overloads take each instance's discriminator from unit.with and pass it to the
 * view's own peekFeatures.
 */
@file:JvmName("FeatureStorageViewKt")

package com.jetbrains.ml.feature.storage

import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureFilter

fun <T : Any> FeatureStorageView<T>.peekFeatures(
    instance: T,
    filter: FeatureFilter,
    complete: Boolean,
): List<Feature> {
    val treeWithDiscriminator = unit.with(instance)
    // The instance passed on comes from unit.with, not the caller's argument.
    return peekFeatures(treeWithDiscriminator.instance, treeWithDiscriminator.discriminator, filter, complete)
}

fun <T : Any> FeatureStorageView<T>.peekFeatures(
    instances: Collection<T>,
    filter: FeatureFilter,
    complete: Boolean,
): Map<T, List<Feature>> {
    val instancesList = instances.map {
        val treeWithDiscriminator = unit.with(it)
        treeWithDiscriminator.instance to treeWithDiscriminator.discriminator
    }
    // Keys are turned back into plain instances; if two results share an instance, mapKeys keeps
    // the last one.
    return peekFeatures(instancesList, filter, complete).mapKeys { it.key.instance }
}
