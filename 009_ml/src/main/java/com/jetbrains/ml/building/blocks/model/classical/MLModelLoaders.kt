/*
 * Builds classical regression and classification models from a model distribution read through a
 * ModelDistributionReader. Each loader starts two concurrent reads, one for a columns compiler
 * built from the declared features and one for a decision function, and then combines both results
 * into the model. The format object decides how both parts are decoded.
 */
package com.jetbrains.ml.building.blocks.model.classical

import com.jetbrains.ml.building.blocks.model.MLModelLoader
import com.jetbrains.ml.building.blocks.model.catboost.ModelDistributionReader
import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

sealed class MLModelLoaders {
    internal class Regressor(
        private val reader: ModelDistributionReader,
        private val format: MLModelDistributionFormat,
    ) : MLModelLoader<RegressionModel, Double> {
        /**
         * Tells callers that this loader's predictions are Double values.
         */
        override val predictionClass = Double::class.java

        override suspend fun loadModel(
            features: Map<MLUnit<*>, List<FeatureDeclaration<*>>>,
            parameters: Map<String, Any>?,
        ): RegressionModel = coroutineScope {
            // Both reads run as async children of coroutineScope, so they proceed in parallel; if
            // either fails, the other is cancelled and loadModel rethrows the failure.
            val loadingColumnsCompiler = async { format.readColumnsCompiler(features, reader) }
            val loadingDecisionFunction = async {
                with(MLModelDistributionFormat) {
                    // The fully qualified name selects the classical Regressor type rather than
                    // this loader class of the same name.
                    format.readDecisionFunction<com.jetbrains.ml.building.blocks.model.classical.Regressor>(reader)
                }
            }
            val decisionFunction = loadingDecisionFunction.await()
            val compiler = loadingColumnsCompiler.await()
            return@coroutineScope RegressionModel(compiler, decisionFunction)
        }
    }

    internal class Classifier(
        private val reader: ModelDistributionReader,
        private val format: MLModelDistributionFormat,
    ) : MLModelLoader<ClassifierModel, ClassesProbabilities> {
        /**
         * Tells callers that this loader's predictions are ClassesProbabilities.
         */
        override val predictionClass = ClassesProbabilities::class.java

        override suspend fun loadModel(
            features: Map<MLUnit<*>, List<FeatureDeclaration<*>>>,
            parameters: Map<String, Any>?,
        ): ClassifierModel = coroutineScope {
            val loadingColumnsCompiler = async { format.readColumnsCompiler(features, reader) }
            val loadingDecisionFunction = async {
                with(MLModelDistributionFormat) {
                    // The fully qualified name avoids this nested Classifier loader and selects
                    // the classical Classifier type.
                    format.readDecisionFunction<com.jetbrains.ml.building.blocks.model.classical.Classifier>(reader)
                }
            }
            val decisionFunction = loadingDecisionFunction.await()
            val compiler = loadingColumnsCompiler.await()
            return@coroutineScope ClassifierModel(compiler, decisionFunction)
        }
    }
}
