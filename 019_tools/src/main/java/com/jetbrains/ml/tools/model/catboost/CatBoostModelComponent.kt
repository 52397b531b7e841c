/*
 * Provides the "catboost" model pipeline component, which accepts only version "0". It loads a
 * CatBoost model from the component directory. load reads "model_type" on the caller's thread,
 * then on the given executor loads model.cbm and builds one converter. It then wraps the model
 * with the decision function matching that type, and the ranker reuses the regressor decision
 * function. Errors raised inside the async task complete the returned future exceptionally rather
 * than being thrown to the caller.
 */
package com.jetbrains.ml.tools.model.catboost

import ai.catboost.CatBoostModel

import com.jetbrains.ml.tools.model.MLModel
import com.jetbrains.ml.tools.model.catboost.decisionFunction.CatBoostClassifierDecisionFunction
import com.jetbrains.ml.tools.model.catboost.decisionFunction.CatBoostRegressorDecisionFunction
import com.jetbrains.ml.tools.model.catboost.decisionFunction.MLApi2CatBoostConverter
import com.jetbrains.ml.tools.model.pipeline.ModelPipelineComponent
import com.jetbrains.ml.tools.model.pipeline.VFSNode

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A component that is supposed to be found in a Model Pipeline that represents a CatBoost-based model.
 */
object CatBoostModelComponent : ModelPipelineComponent<MLModel<*>>() {

    private const val componentName = "catboost"

    override val name: String
        get() = componentName

    override fun isVersionSupported(version: String): Boolean {
        // Exact string match, so "0.0" or "1" are rejected.
        return version == "0"
    }

    /**
     * Loads the CatBoost model file from the component directory and wraps it
     * into the model kind given by the "model_type" metadata entry.
     */
    override fun load(
        executor: ExecutorService,
        metadata: JsonObject,
        componentDirectory: VFSNode.Directory
    ): CompletableFuture<MLModel<*>> {
        // Runs synchronously. A missing "model_type" key throws NoSuchElementException before any
        // task is submitted, and a non-primitive value makes jsonPrimitive throw.
        val modelType = metadata.getValue("model_type").jsonPrimitive.content
        return CompletableFuture.supplyAsync(
            {
                // A null result from loadModel becomes a NullPointerException through !!, which
                // fails the future.
                val cbModel = CatBoostModel.loadModel(
                    componentDirectory.getFile("model.cbm").content
                )!!
                val converter = MLApi2CatBoostConverter(cbModel)
                // An unknown type fails the future with IllegalStateException only after model.cbm
                // has already been read and parsed.
                when (modelType) {
                    "classifier" -> CatBoostClassifier(converter, CatBoostClassifierDecisionFunction(cbModel))
                    "regressor" -> CatBoostRegressor(converter, CatBoostRegressorDecisionFunction(cbModel))
                    "ranker" -> CatBoostRanker(converter, CatBoostRegressorDecisionFunction(cbModel))
                    else -> error("This catboost model type is not supported: $modelType")
                }
            },
            executor
        )
    }
}
