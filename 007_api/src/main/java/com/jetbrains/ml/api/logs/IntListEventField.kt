/*
 * Declares a named event field holding an IntArray, with an optional rule id and a lazy
 * description.
 */
package com.jetbrains.ml.api.logs

class IntListEventField(
    override val name: String,
    override val ruleId: String? = null,
    override val lazyDescription: (() -> String)?
) : PrimitiveEventField<IntArray>()
