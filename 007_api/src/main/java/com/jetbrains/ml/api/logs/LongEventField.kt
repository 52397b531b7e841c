/*
 * Declares a named Long event field with an optional rule id and a lazily built description.
 */
package com.jetbrains.ml.api.logs

class LongEventField(
    override val name: String,
    override val ruleId: String? = null,
    override val lazyDescription: (() -> String)?
) : PrimitiveEventField<Long>()
