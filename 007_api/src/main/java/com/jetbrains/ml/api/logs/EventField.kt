/*
 * Base type for named event fields; being contravariant in T, with() pairs the field with one
 * value into an EventPair.
 */
package com.jetbrains.ml.api.logs

abstract class EventField<in T> {
    abstract val name: String
    abstract val lazyDescription: (() -> String)?
    
    fun with(data: T): EventPair<@UnsafeVariance T> = EventPair(this, data)

}
