package com.jetbrains.ml.api.logs

import com.jetbrains.ml.api.feature.Feature

/**
 * [Feature.ObjectArray] implementation backed by an [ObjectArrayDeclaration].
 *
 * @param signature  Declaration containing element‑type list and metadata
 * @param values     Concrete element values (may be 0…N).
 */
data class ObjectArrayFeature(
    override val signature: ObjectArrayDeclaration,
    override val values: List<Feature.Object>
) : Feature.ObjectArray {

    override fun withName(newName: String): ObjectArrayFeature {
        // The values list is passed on as is; only the declaration carries the new name.
        return ObjectArrayFeature(signature.withName(newName), values)
    }
}
