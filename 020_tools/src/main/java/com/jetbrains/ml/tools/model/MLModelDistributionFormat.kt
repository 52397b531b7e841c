package com.jetbrains.ml.tools.model

import java.util.concurrent.ExecutorService

/**
 * A codec between the structured in-memory state of an [MLModel] and
 * its flat representation on disk, as a [ModelDistribution].
 * */
interface MLModelDistributionFormat {
  fun readColumnsCompiler(executorService: ExecutorService, reader: ModelDistributionReader): ColumnsCompiler
  /**
   * The concrete type is known only after reading; readDecisionFunction checks it.
   */
  fun readUntypedDecisionFunction(
    executorService: ExecutorService,
    reader: ModelDistributionReader,
  ): DecisionFunction<*>

  companion object {
    /**
     * Reads a [DecisionFunction] of the specified type [T].
     * */
    inline fun <reified T : DecisionFunction<*>> MLModelDistributionFormat.readDecisionFunction(
      executorService: ExecutorService,
      reader: ModelDistributionReader,
    ): T {
      val untypedDecisionFunction = readUntypedDecisionFunction(executorService, reader)
      // Throws IllegalArgumentException when the stored function is not a T, so callers never get
      // a wrong cast later.
      require(untypedDecisionFunction is T) { "Expected a ${T::class.java}, but $untypedDecisionFunction was found" }
      return untypedDecisionFunction
    }
  }
}
