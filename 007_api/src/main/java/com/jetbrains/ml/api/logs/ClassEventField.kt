/*
 * Declares a named event field whose value is a Class; the rule id has no default and must be
 * passed.
 */
package com.jetbrains.ml.api.logs

class ClassEventField(
    override val name: String,
    override val ruleId: String?,
    override val lazyDescription: (() -> String)?
) : PrimitiveEventField<Class<*>>()
