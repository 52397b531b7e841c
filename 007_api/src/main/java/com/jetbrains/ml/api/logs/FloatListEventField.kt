package com.jetbrains.ml.api.logs

/**
 * Carries a whole FloatArray as one value. lazyDescription must be passed explicitly.
 */
class FloatListEventField(
    override val name: String,
    override val ruleId: String? = null,
    override val lazyDescription: (() -> String)?
) : PrimitiveEventField<FloatArray>()
