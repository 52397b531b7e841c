package com.jetbrains.ml.building.blocks.model.classical

import com.jetbrains.ml.building.blocks.model.MLModel
import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.Feature
import com.jetbrains.ml.features.api.feature.FeatureFilterMap

/**
 * MLModel for classification tasks, which relies on a [DecisionFunction] and the corresponding logic for mapping [DatasetColumns]s and [com.jetbrains.ml.features.api.feature.Feature]s.
 *
 * @property predictedClasses list of predicted classes' names, ordered such that [predict] and [predictBatch] methods output a list of probabilities corresponding to the classes from the list.
 */
open class ClassifierModel(
    private val columnsCompiler: ColumnsCompiler,
    private val decisionFunction: Classifier
) : MLModel<ClassesProbabilities> {

    /**
     * Read once at construction. predictClass pairs these names with probabilities by index, so
     * their order must match the decision function's output.
     */
    val predictedClasses: List<String> = decisionFunction.predictedClasses

    /**
     * Only the features declared by the columns compiler are requested, and this set stays fixed
     * for the model's lifetime.
     */
    override val knownFeatures: FeatureFilterMap = FeatureFilterMap.ofFixedSet(columnsCompiler.knownFeatures)

    override fun predict(
        features: Map<MLUnit<*>, List<Feature>>,
        parameters: Map<String, Any?>
    ): ClassesProbabilities {
        val row: DatasetColumns = columnsCompiler.compileRow(features)
        return decisionFunction.predict(row, parameters)
    }

    override fun predictBatch(
        contextFeatures: Map<MLUnit<*>, List<Feature>>,
        itemFeatures: List<Map<MLUnit<*>, List<Feature>>>,
        parameters: Map<String, Any?>
    ): List<ClassesProbabilities> {
        // One row per item is expected, so the results line up with itemFeatures by index.
        val rows: List<DatasetColumns> = columnsCompiler.compileRows(contextFeatures, itemFeatures)
        return decisionFunction.predictBatch(rows, parameters)
    }

    /**
     * Predict a class for the [features] and [context].
     * This is equivalent to finding the class with the highest probability in [predict].
     *
     * @param features features of context and items of interest.
     * @param context model hyper-parameters.
     * @return the class name with the highest predicted probability.
     */
    fun predictClass(features: Map<MLUnit<*>, List<Feature>>, context: Map<String, Any?>): String {
        val probas = predict(features, context)
        // zip stops at the shorter list, so a length mismatch drops the extra classes. maxBy
        // throws NoSuchElementException when there are no classes, and on ties the earliest class
        // wins. For example, classes [a, b] with probas [0.3, 0.7] give b.
        return predictedClasses.zip(probas.probas).maxBy { it.second }.first
    }
}
