/*
 * Declares a named Boolean event field with an optional rule id and a lazily built description.
 */
package com.jetbrains.ml.api.logs

class BooleanEventField(
    override val name: String,
    override val ruleId: String? = null,
    override val lazyDescription: (() -> String)?
) : PrimitiveEventField<Boolean>()
