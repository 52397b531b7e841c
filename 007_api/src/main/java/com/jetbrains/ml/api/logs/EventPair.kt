/*
 * Binds an event field to one value. Equality and hash combine the field and the data, and
 * toString shows the field's name with the data.
 */
package com.jetbrains.ml.api.logs

class EventPair<T>(
    field: EventField<in T>,
    val data: T
) {
    /**
     * The field arrives in-projected, so it is cast without a check to EventField<T>, letting
     * readers use it with the data's exact type.
     */
    val field: EventField<T> = field.castToUnchecked()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventPair<*>) return false

        if (field != other.field) return false
        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        var result = field.hashCode()
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "${this::class.java.simpleName}(" +
                "${field.name}, data=$data)"
    }
}

@Suppress("UNCHECKED_CAST")
private fun <T> Any?.castToUnchecked(): T = this as T
