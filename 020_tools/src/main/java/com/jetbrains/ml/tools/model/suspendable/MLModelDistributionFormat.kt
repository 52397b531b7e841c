/*
 * Reads a model distribution into an optional ColumnsCompiler and an untyped decision function,
 * with a helper that checks the decision function's runtime type.
 */
package com.jetbrains.ml.tools.model.suspendable

import com.jetbrains.ml.tools.model.ColumnsCompiler
import com.jetbrains.ml.tools.model.DecisionFunction
import com.jetbrains.ml.tools.model.ModelDistributionReader

interface MLModelDistributionFormat {
    suspend fun readColumnsCompiler(reader: ModelDistributionReader): ColumnsCompiler?
    suspend fun readUntypedDecisionFunction(reader: ModelDistributionReader): DecisionFunction<*>

    companion object {
        // Reified T makes the is-check possible at runtime; a mismatch throws
        // IllegalArgumentException naming the expected class and the value found.
        suspend inline fun <reified T : DecisionFunction<*>> MLModelDistributionFormat.readDecisionFunction(reader: ModelDistributionReader): T {
            val decisionFunction = readUntypedDecisionFunction(reader)
            if (decisionFunction !is T) {
                throw IllegalArgumentException(
                    "Expected a ${T::class.java}, but $decisionFunction was found"
                )
            }
            return decisionFunction
        }
    }
}
