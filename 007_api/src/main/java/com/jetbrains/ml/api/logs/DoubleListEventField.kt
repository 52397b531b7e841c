/*
 * Declares a named event field holding a DoubleArray, with an optional rule id and a lazy
 * description.
 */
package com.jetbrains.ml.api.logs

class DoubleListEventField(
    override val name: String,
    override val ruleId: String? = null,
    override val lazyDescription: (() -> String)?
) : PrimitiveEventField<DoubleArray>()
