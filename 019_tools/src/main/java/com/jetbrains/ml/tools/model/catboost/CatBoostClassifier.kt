/*
 * Adapts a CatBoost classifier to the MLModel contract. The converter turns feature collections
 * into rows, and the decision function turns those rows into per-class logits and probabilities.
 * Single and batch predictions take that same converter-then-decision-function path. In a batch,
 * the shared context features are passed once alongside each item's features. Results can be
 * flattened into a DataFrame with one logit column and one probability column per class.
 */
package com.jetbrains.ml.tools.model.catboost

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.tools.data.DataFrame
import com.jetbrains.ml.tools.data.ParsedFeature
import com.jetbrains.ml.tools.model.MLModel
import com.jetbrains.ml.tools.model.MLPredictionResult
import com.jetbrains.ml.tools.model.catboost.decisionFunction.ClassifierDecisionFunction
import com.jetbrains.ml.tools.model.catboost.decisionFunction.MLApi2CatBoostConverter
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostClassesProbabilities

class CatBoostClassifier(
    private val converter: MLApi2CatBoostConverter,
    private val decisionFunction: ClassifierDecisionFunction
) : MLModel<CatBoostClassesProbabilities>() {

    /**
     * Read once at construction. It fixes which classes, and in what order, get columns in
     * buildPredictionsDataFrame.
     */
    val predictedClasses = decisionFunction.predictedClasses

    override val predictedType: Class<out CatBoostClassesProbabilities>
        get() = CatBoostClassesProbabilities::class.java

    override val inputFeatures: FeatureSet = converter.requiredFeatures

    override fun predictWithInputFeatures(features: Collection<Feature>): CatBoostClassesProbabilities {
        val row = converter.compileRow(features)
        return decisionFunction.predict(row)
    }

    override fun predictBatchWithInputFeatures(
        contextFeatures: Collection<Feature>,
        itemFeatures: List<Collection<Feature>>
    ): List<CatBoostClassesProbabilities> {
        val rows = converter.compileRows(contextFeatures, itemFeatures)
        return decisionFunction.predictBatch(rows)
    }

    fun predictClass(features: List<Feature>, parameters: Map<String, Any?> = mapOf()): String {
        // Returns the key of the highest probability, and maxBy keeps the first maximal entry on
        // ties. For {"a"=0.3, "b"=0.7} this gives "b". An empty probability map throws
        // NoSuchElementException.
        return predict(features).probabilities.entries.maxBy { it.value }.key
    }

    override fun buildPredictionsDataFrame(predictions: Collection<MLPredictionResult>): DataFrame {
        // Every prediction must be a CatBoostClassesProbabilities, or the cast throws
        // ClassCastException.
        val preds = predictions.map { it as CatBoostClassesProbabilities }
        val columns = buildMap {
            for (clazz in predictedClasses) {
                // For classes "a" and "b" this yields the columns logit.a, proba.a, logit.b and
                // proba.b. Values are stored as the number's toString text. getValue throws if a
                // result lacks one of predictedClasses.
                put("logit.$clazz", preds.map { ParsedFeature.Floating(it.logits.getValue(clazz).toString()) })
                put("proba.$clazz", preds.map { ParsedFeature.Floating(it.probabilities.getValue(clazz).toString()) })
            }
        }
        return DataFrame(columns)
    }
}
