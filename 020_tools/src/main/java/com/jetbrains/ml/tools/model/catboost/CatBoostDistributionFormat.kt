/*
 * Loads a CatBoost model distribution through a ModelDistributionReader and builds two independent
 * results from it. One is a columns compiler made from the four feature-to-column mapping JSON
 * files. The other is a decision function wrapping the loaded .cbm model. Reads and parses are
 * submitted to the caller's executor so they overlap, and the calling thread joins them only when
 * it needs the values. The two methods share no state, and both resolve their paths relative to
 * the distribution root.
 */
package com.jetbrains.ml.tools.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.tools.model.ColumnsCompiler
import com.jetbrains.ml.tools.model.DecisionFunction
import com.jetbrains.ml.tools.model.MLModelDistributionFormat
import com.jetbrains.ml.tools.model.ModelDistributionReader
import java.io.FileNotFoundException
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Assumed distribution layout:
 * ```
 * ├── map_features_to_columns
 * │   ├── categorical_to_categorical.json      obligatory file
 * │   ├── categorical_to_onehot.json           obligatory file
 * │   ├── float_to_float.json                  obligatory file
 * │   └── text_to_text.json                    optional file
 * └── model
 *     ├── model.cbm                            obligatory file
 *     └── model_info.json                      obligatory file
 * ```
 */
class CatBoostDistributionFormat : MLModelDistributionFormat {
    /**
     * Starts all four mapping reads at once, then blocks on each future in turn while merging them
     * into one map keyed by source feature name.
     */
    override fun readColumnsCompiler(
        executorService: ExecutorService,
        reader: ModelDistributionReader,
    ): ColumnsCompiler {
        val mapFeaturesToColumnsDirectory = Paths.get("map_features_to_columns")
        val catsToCatsJSON =
            CompletableFuture.supplyAsync({
                // Each value is a JSON object that StringToCategorical receives unchanged.
                Json.decodeFromString<Map<String, JsonObject>>(
                    mapFeaturesToColumnsDirectory
                       .resolve("categorical_to_categorical.json")
                       .let(reader::readFile)
                )
            }, executorService).exceptionally(CatBoostDistributionFormatAsyncLoadJsonClosure2)

        val catsToOnehotJSON =
            CompletableFuture.supplyAsync(
                {
                    // Unlike the other mappings, each source feature maps to a list of target
                    // column names.
                    Json.decodeFromString<Map<String, List<String>>>(
                        mapFeaturesToColumnsDirectory.resolve("categorical_to_onehot.json").let(reader::readFile)
                    )
                },
                executorService
            ).exceptionally(CatBoostDistributionFormatAsyncLoadJsonClosure2)

        val floatsToFloatsJSON =
            CompletableFuture.supplyAsync({
                Json.decodeFromString<Map<String, JsonObject>>(
                    mapFeaturesToColumnsDirectory
                       .resolve("float_to_float.json")
                       .let(reader::readFile)
                )
            }, executorService).exceptionally(CatBoostDistributionFormatAsyncLoadJsonClosure2)

        val textsToTextsJSON =
            CompletableFuture.supplyAsync({
                // The try sits inside the async task, so a missing file becomes a normal empty
                // result before the exceptionally handler is reached.
                try {
                    Json.decodeFromString<Map<String, JsonObject>>(
                        mapFeaturesToColumnsDirectory
                           .resolve("text_to_text.json")
                           .let(reader::readFile)
                    )
                } catch (e: FileNotFoundException) {
                    // This applies only when the reader throws FileNotFoundException; any other
                    // read or parse failure still propagates.
                    emptyMap() // this file is optional
                }
            }, executorService).exceptionally(CatBoostDistributionFormatAsyncLoadJsonClosure2)


        // Map plus keeps the right-hand entry on duplicate keys. If a feature name appears in both
        // float_to_float.json and text_to_text.json, only the TextToText mapper survives.
        val featureMappers: Map<String, FeatureMapper<*>> =
            catsToCatsJSON.join().mapValues { (oldName, newName) ->
                FeatureMapper.StringToCategorical(oldName, newName)
            } +
                catsToOnehotJSON.join().mapValues { (oldName, newNames) ->
                    FeatureMapper.StringToOneHot(oldName, newNames)
                } +
                floatsToFloatsJSON.join().mapValues { (oldName, newName) ->
                    FeatureMapper.NumericalToFloat(oldName, newName)
                } +
                textsToTextsJSON.join().mapValues { (oldName, newName) ->
                    FeatureMapper.TextToText(oldName, newName)
                }

        return ColumnsCompilerOfFeatureMappers(featureMappers)
    }

    /**
     * The .cbm load runs on the executor while model_info.json is read and parsed on the calling
     * thread.
     */
    override fun readUntypedDecisionFunction(
        executorService: ExecutorService,
        reader: ModelDistributionReader,
    ): DecisionFunction<*> {
        val catBoostModel = CompletableFuture.supplyAsync({
            Paths.get("model")
               .resolve("model.cbm")
               .let(reader::openStream)
               .use { model ->
                   checkNotNull(CatBoostModel.loadModel(model))
               }
        }, executorService)
        val catboostModelTypeStr =
            Paths.get("model")
               .resolve("model_info.json")
               .let(reader::readFile)
               .let {
                   // getValue throws NoSuchElementException if the key is absent.
                   Json.decodeFromString<JsonObject>(it)
                      .getValue("catboost_model_type")
                      .jsonPrimitive
               }
        // Rejects non-string JSON values. For example, "regressor" in quotes passes, but a bare
        // number or true fails.
        check(catboostModelTypeStr.isString)
        // The model future is joined only in the supported branches, so an unknown type raises the
        // error without waiting for the load to finish.
        return when (catboostModelTypeStr.content) {
            "regressor" -> CatBoostRegressor(catBoostModel.join())
            "classifier" -> CatBoostClassifier(catBoostModel.join())
            else -> error("Yet unsupported model format type: $catboostModelTypeStr")
        }
    }
}
