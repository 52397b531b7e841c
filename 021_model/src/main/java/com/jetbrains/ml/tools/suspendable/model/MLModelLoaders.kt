/*
 * Builds regression and classifier models from a model distribution using a shared reader and
 * format. Each loader reads the columns compiler and a typed decision function in concurrent child
 * coroutines, then waits for both and wraps them in the matching model. The two loaders differ
 * only in the decision function type and prediction class.
 */
package com.jetbrains.ml.tools.suspendable.model

import com.jetbrains.ml.api.suspendable.model.MLModelLoader
import com.jetbrains.ml.tools.model.ClassesProbabilities
import com.jetbrains.ml.tools.model.ClassifierModel
import com.jetbrains.ml.tools.model.ModelDistributionReader
import com.jetbrains.ml.tools.model.RegressionModel
import com.jetbrains.ml.tools.suspendable.model.catboost.MLModelDistributionFormat
import com.jetbrains.ml.tools.suspendable.model.catboost.MLModelDistributionFormat.Companion.readDecisionFunction
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

abstract class MLModelLoaders {
    class Regressor(private val reader: ModelDistributionReader,
                    private val format: MLModelDistributionFormat) :
        MLModelLoader<RegressionModel, Double> {
        /**
         * Uses the primitive double class, so callers see the unboxed type rather than
         * java.lang.Double.
         */
        val predictionClass=Double::class.javaPrimitiveType!!

        /**
         * Both reads run inside coroutineScope, so if either fails the other is cancelled and the
         * exception propagates out of loadModel.
         */
        override suspend fun loadModel(parameters: Map<String, Any>?): RegressionModel = coroutineScope{
            val loadingColumnsCompiler=async {format.readColumnsCompiler(reader)}
            val loadingDecisionFunction=async { format.readDecisionFunction<com.jetbrains.ml.tools.model.Regressor>(reader) }

            val decisionFunction=loadingDecisionFunction.await()
            RegressionModel(loadingColumnsCompiler.await(), decisionFunction)
        }
    }

    class Classifier(private val reader: ModelDistributionReader,
                     private val format: MLModelDistributionFormat) :
        MLModelLoader<ClassifierModel, ClassesProbabilities> {
        val predictionClass= ClassesProbabilities::class.java

        /**
         * Follows the same concurrent path as Regressor.
         */
        override suspend fun loadModel(parameters: Map<String, Any>?): ClassifierModel = coroutineScope{
            val loadingColumnsCompiler=async {format.readColumnsCompiler(reader)}
            val loadingDecisionFunction=async { format.readDecisionFunction<com.jetbrains.ml.tools.model.Classifier>(reader) }

            val decisionFunction=loadingDecisionFunction.await()
            ClassifierModel(loadingColumnsCompiler.await(), decisionFunction)
        }
    }
}
