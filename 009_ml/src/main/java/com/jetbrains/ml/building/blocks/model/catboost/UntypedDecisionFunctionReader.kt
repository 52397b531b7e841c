/*
 * Starts the model load on the IO dispatcher, reads model/model_info.json at the same time, then
 * waits for the model.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.building.blocks.model.classical.DecisionFunction
import kotlin.io.path.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Loads the CatBoost model in the background and wraps it as a regressor or a classifier,
 * depending on the type stored in the model info file.
 */
internal class UntypedDecisionFunctionReader(
    private val reader: ModelDistributionReader
) : suspend (CoroutineScope) -> DecisionFunction<*> {
    override suspend fun invoke(scope: CoroutineScope): DecisionFunction<*> {
        // The load starts before the info file is read, so the two overlap. An error thrown later
        // in this method propagates out of the enclosing coroutineScope, which cancels the load
        // still in progress.
        val loadingCatBoostModel: Deferred<CatBoostModel> =
            scope.async(Dispatchers.IO, block = CatBoostModelLoader(reader))

        val typeInfoText =
            reader.readFile(Path("model").resolve("model_info.json"))
        val typeInfo = Json.decodeFromString<JsonObject>(typeInfoText)
        // A missing key fails in getValue. A value that is not a JSON string, such as a number,
        // fails the check.
        val catboostModelTypeValue =
            typeInfo.getValue("catboost_model_type").jsonPrimitive
                .also { check(it.isString) }
        val catboostModelType = catboostModelTypeValue.content

        // await rethrows any failure from the model load. Only the exact strings "regressor" and
        // "classifier" are accepted, and any other type raises an error.
        return when {
            catboostModelType == "regressor" -> CatBoostRegressor(loadingCatBoostModel.await())

            catboostModelType == "classifier" -> {
                CatBoostClassifier(loadingCatBoostModel.await())
            }

            else -> error(
                "Yet unsupported model format type: $catboostModelTypeValue"
            )
        }
    }
}
