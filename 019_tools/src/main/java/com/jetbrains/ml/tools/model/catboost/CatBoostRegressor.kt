/*
 * Exposes a CatBoost regression model as an MLModel that yields a CatBoostRegressionResult per
 * input. The converter compiles features into rows and the decision function scores them. A batch
 * call compiles the context features together with each item's features in a single step, then
 * scores the resulting rows together. buildPredictionsDataFrame turns results into "logit" and
 * "proba" columns, keeping the collection's order.
 */
package com.jetbrains.ml.tools.model.catboost

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.tools.data.DataFrame
import com.jetbrains.ml.tools.data.ParsedFeature
import com.jetbrains.ml.tools.model.MLModel
import com.jetbrains.ml.tools.model.MLPredictionResult
import com.jetbrains.ml.tools.model.catboost.decisionFunction.CatBoostRegressorDecisionFunction
import com.jetbrains.ml.tools.model.catboost.decisionFunction.MLApi2CatBoostConverter
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostRegressionResult

class CatBoostRegressor(
    private val converter: MLApi2CatBoostConverter,
    private val decisionFunction: CatBoostRegressorDecisionFunction
) : MLModel<CatBoostRegressionResult>() {

    /**
     * Taken from the converter once, when the regressor is built.
     */
    override val inputFeatures: FeatureSet = converter.requiredFeatures

    override val predictedType: Class<out CatBoostRegressionResult>
        get() = CatBoostRegressionResult::class.java

    override fun predictWithInputFeatures(features: Collection<Feature>): CatBoostRegressionResult {
        val row = converter.compileRow(features)
        return decisionFunction.predict(row)
    }

    override fun predictBatchWithInputFeatures(
        contextFeatures: Collection<Feature>,
        itemFeatures: List<Collection<Feature>>
    ): List<CatBoostRegressionResult> {
        // One row per element of itemFeatures, each also drawing on the shared contextFeatures.
        val rows = converter.compileRows(contextFeatures, itemFeatures)
        return decisionFunction.predictBatch(rows)
    }

    override fun buildPredictionsDataFrame(predictions: Collection<MLPredictionResult>): DataFrame {
        // Fails with ClassCastException if any prediction came from a different result type.
        val preds = predictions.map { it as CatBoostRegressionResult }
        return DataFrame(mapOf(
            "logit" to preds.map { ParsedFeature.Floating(it.logit.toString()) },
            "proba" to preds.map { ParsedFeature.Floating(it.probability.toString()) }
        ))
    }

}
