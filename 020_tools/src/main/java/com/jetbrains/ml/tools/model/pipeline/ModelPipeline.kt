/*
 * Runs a manual check: it blocks while loading a pipeline from a fixed zip path, confirms that the
 * base model yields `CatBoostRegressionResult`, rebuilds the pipeline under that type, and prints
 * a batch prediction.
 */
package com.jetbrains.ml.tools.model.pipeline

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.tools.model.MLModel
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostRegressionResult
import kotlin.io.path.Path

fun main() {
  val modelPath = Path("/Users/jdoe/PycharmProjects/ml-logs-pipeline/common/ml_logs_pipeline/common/mlapi/test-pipeline.zip")
  val model = ModelPipelineLoader.loadBlocking(modelPath)
  // Fails with IllegalArgumentException before the unchecked cast below, so the cast relies on
  // this runtime type check.
  require(CatBoostRegressionResult::class.java.isAssignableFrom(model.baseModel.predictedType)) {
    "ML model predicts ${model.baseModel.predictedType.name}, which is not a kind of ${CatBoostRegressionResult::class.java.name}"
  }
  @Suppress("UNCHECKED_CAST")
  val modelPipeline: ModelPipeline<MLModel<CatBoostRegressionResult>, CatBoostRegressionResult> = ModelPipeline(model.preprocessing, model.baseModel as MLModel<CatBoostRegressionResult>, model.info)

  // Declaring `foo` nullable lets rows carry null for it, as the first and last rows do.
  val foo = FeatureDeclaration.boolean("foo").nullable()
  val bar = FeatureDeclaration.int("bar")
  val dataset = listOf(
    listOf(foo with null, bar with 1),
    listOf(foo with true, bar with 2),
    listOf(foo with false, bar with 2),
    listOf(foo with null, bar with 3),
  )

  // Passes an empty list as the first argument and the four rows as the batch.
  println("prediction: ${modelPipeline.predictBatch(emptyList(), dataset)}")
}
