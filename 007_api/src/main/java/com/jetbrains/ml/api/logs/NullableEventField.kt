/*
 * Wraps another event field and forwards its name and description; data-class equality compares
 * the wrapped field.
 */
package com.jetbrains.ml.api.logs

data class NullableEventField<T>(
    val baseEventField: EventField<T>
) : EventField<T>() {
    override val name: String
        get() = baseEventField.name
    override val lazyDescription: (() -> String)?
        get() = baseEventField.lazyDescription
}
