/*
 * Example entry point. It loads a pipeline archive blocking, narrows it to CatBoost regression
 * output, and builds four rows of a nullable boolean and an int feature. It then runs one batch
 * prediction with no context features and prints the result.
 */
@file:JvmName("ModelPipelineKt")

package com.jetbrains.ml.tools.model.pipeline

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostRegressionResult
import java.nio.file.Paths

fun main() {
    val path = Paths.get("/Users/example-user/PycharmProjects/ml-logs-pipeline/common/ml_logs_pipeline/common/mlapi/test-pipeline.zip")
    val loaded = ModelPipelineLoader.loadBlocking(path)
    // Throws IllegalArgumentException if the model predicts a different type.
    val pipeline = loaded.predicting<CatBoostRegressionResult>()
    val foo = FeatureDeclaration.boolean("foo").nullable()
    val bar = FeatureDeclaration.int("bar")
    val dataset = listOf(
        listOf(foo.with(null) , bar.with(1)),
        listOf(foo.with(true) , bar.with(2)),
        listOf(foo.with(false), bar.with(2)),
        listOf(foo.with(null),  bar.with(3)),
    )
    // An empty context list means every feature is given per item.
    println("prediction: ${pipeline.predictBatch(emptyList(), dataset)}")
}
