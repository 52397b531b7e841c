/*
 * Collects an ordered list of event fields, seeded from the constructor and extended by field().
 * Equality and hash depend on that list in its order.
 */
package com.jetbrains.ml.api.logs

open class ObjectDescription(fields: List<EventField<*>> = listOf()) {
    /**
     * toMutableList copies the passed list, so field() never changes the caller's list.
     */
    private val eventFields: MutableList<EventField<*>> = fields.toMutableList()

    fun <T> field(eventField: EventField<T>) {
        eventFields.add(eventField)
    }

    /**
     * Returns the internal list itself, so later field() calls show up through it.
     */
    fun getFields(): List<EventField<*>> {
        return eventFields
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ObjectDescription) return false

        if (eventFields != other.eventFields) return false

        return true
    }

    override fun hashCode(): Int {
        return eventFields.hashCode()
    }
}
