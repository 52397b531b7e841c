/*
 * Declares a named enum event field that keeps the enum's Class next to its name, rule id and
 * description.
 */
package com.jetbrains.ml.api.logs

class EnumEventField<T : Enum<*>>(
    override val name: String,
    override val ruleId: String?,
    override val lazyDescription: (() -> String)?,
    val enumClass: Class<T>
) : PrimitiveEventField<T>()
