package com.jetbrains.ml.api.feature

import com.jetbrains.ml.api.logs.LogsMetadata

/**
 * Declaration of a primitive feature that evaluates to primitive values
 * (e.g. String for StringType, Boolean for BooleanType, Int for IntType, etc.)
 */
class PrimitiveFeatureDeclaration<T : Any>(
    name: String,
    type: PrimitiveType<T>,
    logsMetadata: LogsMetadata?,
    private val featureFactory: PrimitiveFeatureFactory<T>,
) : AbstractPrimitiveDeclaration<T, T>(name, type, logsMetadata) {

    /**
     * The factory decides which holder class wraps the value. This declaration is passed as its
     * signature.
     */
    override fun with(value: T): Feature {
        return featureFactory.create(value, this)
    }

    /**
     * The same type, logs metadata and factory are kept, so a renamed declaration builds features
     * of the same kind.
     */
    override fun withName(newName: String): AbstractPrimitiveDeclaration<T, T> =
        PrimitiveFeatureDeclaration(newName, type, logsMetadata, featureFactory)
}
