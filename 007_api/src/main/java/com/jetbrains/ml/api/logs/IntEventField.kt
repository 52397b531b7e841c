/*
 * Declares a named Int event field with an optional rule id and a lazily built description.
 */
package com.jetbrains.ml.api.logs

class IntEventField(
    override val name: String,
    override val ruleId: String? = null,
    override val lazyDescription: (() -> String)?
) : PrimitiveEventField<Int>()
