package com.jetbrains.ml.api.logs

object FusMetadataKeys {
    /**
     * Holds the class of an enum
     */
    val IS_ENUM: FusMetadataKey<Class<out Enum<*>>> = FusMetadataKey("isEnum")
    /**
     * Marker key; only its presence matters
     */
    val IS_CLASS: FusMetadataKey<Unit> = FusMetadataKey("isClass")
    /**
     * Entries are looked up by key name alone, so every key needs a distinct name.
     */
    val RAW_VALUE: FusMetadataKey<Any> = FusMetadataKey("rawValue")
}
