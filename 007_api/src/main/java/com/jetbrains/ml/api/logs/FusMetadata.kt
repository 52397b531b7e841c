/*
 * Holds an optional rule id, a lazy description and a map of extra values stored under each
 * FusMetadataKey's name. withAdditional builds a new instance instead of changing this one.
 */
package com.jetbrains.ml.api.logs

class FusMetadata(
    val ruleId: String? = null,
    val lazyDescription: (() -> String)? = null,
    val additional: Map<String, Any?> = mapOf()
) {
    fun <T> withAdditional(key: FusMetadataKey<T>, value: T): FusMetadata {
        // Map plus replaces any earlier value stored under the same key name.
        return FusMetadata(ruleId, lazyDescription, this.additional + (key.name to value))
    }
    
    /**
     * Looks up by key name and casts without a check; it gives null both when the key is absent
     * and when null was stored.
     */
    fun <T> getAdditional(key: FusMetadataKey<T>): T? {
        @Suppress("UNCHECKED_CAST") return this.additional[key.name] as T?
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FusMetadata) return false

        if (ruleId != other.ruleId) return false
        // Descriptions are compared by invoking both lambdas, and hashCode invokes one too, so
        // every comparison reruns the description code.
        if (lazyDescription?.invoke() != other.lazyDescription?.invoke()) return false
        if (additional != other.additional) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ruleId?.hashCode() ?: 0
        result = 31 * result + (lazyDescription?.invoke()?.hashCode() ?: 0)
        result = 31 * result + additional.hashCode()
        return result
    }
}
