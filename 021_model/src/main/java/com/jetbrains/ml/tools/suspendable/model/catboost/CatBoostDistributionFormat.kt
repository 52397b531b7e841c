/*
 * Implements MLModelDistributionFormat for CatBoost by running a fresh reader object as the block
 * of a new coroutineScope for each artifact requested.
 */
package com.jetbrains.ml.tools.suspendable.model.catboost

import com.jetbrains.ml.tools.model.DecisionFunction
import com.jetbrains.ml.tools.model.ModelDistributionReader
import com.jetbrains.ml.tools.model.catboost.ColumnsCompiler
import kotlinx.coroutines.coroutineScope

class CatBoostDistributionFormat : MLModelDistributionFormat {
    /**
     * A new ColumnsCompilerReader is built per call, so reads share no state, and coroutineScope
     * returns only after every child coroutine has finished.
     */
    override suspend fun readColumnsCompiler(reader: ModelDistributionReader): ColumnsCompiler =
        coroutineScope(ColumnsCompilerReader(reader))

    /**
     * The result's type parameter is unknown here, so callers must check or cast it.
     */
    override suspend fun readUntypedDecisionFunction(reader: ModelDistributionReader): DecisionFunction<*> =
        coroutineScope(UntypedDecisionFunctionReader(reader))
}
