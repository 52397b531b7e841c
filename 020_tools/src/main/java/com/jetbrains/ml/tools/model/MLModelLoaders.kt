/*
 * Loads a classifier or regressor model by reading its columns compiler and its decision function
 * in parallel on the given executor, both from the same reader and distribution format, then
 * pairing them into the model once both finish. The decision function is read untyped and checked
 * against the expected kind, so a distribution of the wrong kind makes the returned future fail.
 */
package com.jetbrains.ml.tools.model

import com.jetbrains.ml.api.model.MLModelLoader
import com.jetbrains.ml.tools.model.Classifier as ClassifierDecisionFunction
import com.jetbrains.ml.tools.model.Regressor as RegressorDecisionFunction
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

abstract class MLModelLoaders {

  class Classifier(
    private val reader: ModelDistributionReader,
    private val format: MLModelDistributionFormat,
  ) : MLModelLoader<ClassifierModel, ClassesProbabilities> {
    override fun loadModel(
      executor: ExecutorService,
      parameters: Map<String, Any?>?,
    ): CompletableFuture<ClassifierModel> {
      // Both reads start at once on the executor, and neither waits for the other.
      val columnsCompilerFuture = CompletableFuture.supplyAsync(
        { format.readColumnsCompiler(executor, reader) },
        executor
      )
      val decisionFunctionFuture = CompletableFuture.supplyAsync(
        {
          val decisionFunction = format.readUntypedDecisionFunction(executor, reader)
          // A wrong kind throws IllegalArgumentException inside the task, so the future completes
          // exceptionally instead of loadModel throwing.
          require(decisionFunction is ClassifierDecisionFunction) {
            "Expected a ${ClassifierDecisionFunction::class.java}, but $decisionFunction was found"
          }
          return@supplyAsync decisionFunction
        },
        executor
      )
      // thenCombine completes only when both reads succeed; if either fails, the combined future
      // fails with that error.
      return columnsCompilerFuture.thenCombine(decisionFunctionFuture) { c: ColumnsCompiler, d: ClassifierDecisionFunction ->
        ClassifierModel(c, d)
      }
    }
  }

  class Regressor(
    private val reader: ModelDistributionReader,
    private val format: MLModelDistributionFormat,
  ) : MLModelLoader<RegressionModel, Double> {
    override fun loadModel(
      executor: ExecutorService,
      parameters: Map<String, Any?>?,
    ): CompletableFuture<RegressionModel> {
      val columnsCompilerFuture = CompletableFuture.supplyAsync(
        { format.readColumnsCompiler(executor, reader) },
        executor
      )
      val decisionFunctionFuture = CompletableFuture.supplyAsync(
        {
          val decisionFunction = format.readUntypedDecisionFunction(executor, reader)
          // Same kind check as the classifier loader, here for a regressor function.
          require(decisionFunction is RegressorDecisionFunction) {
            "Expected a ${RegressorDecisionFunction::class.java}, but $decisionFunction was found"
          }
          return@supplyAsync decisionFunction
        },
        executor
      )
      return columnsCompilerFuture.thenCombine(decisionFunctionFuture) { c: ColumnsCompiler, d: RegressorDecisionFunction ->
        RegressionModel(c, d)
      }
    }
  }
}
