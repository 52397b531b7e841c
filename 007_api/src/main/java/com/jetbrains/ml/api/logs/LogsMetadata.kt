package com.jetbrains.ml.api.logs

/**
 * Metadata used in logs.
 *
 * - [ruleId] – Identifier of the rule that produced this feature
 * - [lazyDescription] – Human‑readable explanation of what the feature represents.
 *   The description is wrapped into a lambda so it is only computed when invoked.
 */
class LogsMetadata(
    val ruleId: String? = null,
    val lazyDescription: (() -> String)? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogsMetadata) return false
        if (ruleId != other.ruleId) return false
        // Equality invokes both description lambdas, so the lazy descriptions are computed here.
        // Two distinct lambdas that return the same text compare equal.
        if (lazyDescription?.invoke() != other.lazyDescription?.invoke()) return false
        return true
    }

    override fun hashCode(): Int {
        var result = ruleId?.hashCode() ?: 0
        // Hashing also invokes the lambda, so it stays consistent with equals.
        result = 31 * result + (lazyDescription?.invoke()?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Each part starts with ", ", and the result is empty when both fields are null.
        val descriptionStr = lazyDescription?.let { ", desc='${it()}'" } ?: ""
        val ruleStr = ruleId?.let { ", rule='${it}'" } ?: ""
        return descriptionStr + ruleStr
    }
}
