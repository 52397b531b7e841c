package com.jetbrains.ml.api.logs

/**
 * Float field. lazyDescription has no default and must be passed, even as null.
 */
class FloatEventField(
    override val name: String,
    override val ruleId: String? = null,
    override val lazyDescription: (() -> String)?
) : PrimitiveEventField<Float>()
