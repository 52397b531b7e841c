/*
 * Builds a CatBoost decision function from a model distribution, choosing a regressor or a
 * classifier from the model metadata. The class is itself a suspend function of a CoroutineScope.
 * It starts CatBoostModelLoader as an async job on the IO dispatcher in the caller's scope, then
 * parses model/model_info.json, and awaits the loaded model only after the type is known.
 */
package com.jetbrains.ml.tools.suspendable.model.catboost

import com.jetbrains.ml.tools.model.DecisionFunction
import com.jetbrains.ml.tools.model.ModelDistributionReader
import com.jetbrains.ml.tools.model.catboost.CatBoostClassifier
import com.jetbrains.ml.tools.model.catboost.CatBoostRegressor

import java.nio.file.Paths

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class UntypedDecisionFunctionReader(
  private val reader: ModelDistributionReader
) : suspend (CoroutineScope) -> DecisionFunction<*> {
  override suspend fun invoke(scope: CoroutineScope): DecisionFunction<*> {
    // The model is loaded in the background while the model info is being read
    val catBoost = scope.async(Dispatchers.IO, block = CatBoostModelLoader(reader))
    val modelInfo = Json.decodeFromString<JsonObject>(reader.readFile(Paths.get("model", "model_info.json")))
    // getValue throws NoSuchElementException when the key is absent, and jsonPrimitive throws when
    // the value is an object or array.
    val modelType = modelInfo.getValue("catboost_model_type").jsonPrimitive
    // Rejects unquoted primitives such as numbers or booleans with IllegalStateException, so only
    // a JSON string passes.
    check(modelType.isString)
    // Only the exact strings "regressor" and "classifier" match; any other string, e.g. "ranker",
    // raises IllegalStateException via error().
    return when (modelType.content) {
      "regressor" -> CatBoostRegressor(catBoost.await())
      "classifier" -> CatBoostClassifier(catBoost.await())
      else -> error("Yet unsupported model format type: $modelType")
    }
  }
}
