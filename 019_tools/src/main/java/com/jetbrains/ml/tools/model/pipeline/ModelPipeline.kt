/*
 * Wraps a base model with optional feature preprocessing, so callers supply raw features and get
 * the base model's predictions. The pipeline's input features come from the preprocessor's view of
 * what the base model needs. Typed views are built by checking the base model's runtime predicted
 * class and then casting.
 */
package com.jetbrains.ml.tools.model.pipeline

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.api.feature.preprocessor.FeaturePreprocessor
import com.jetbrains.ml.tools.data.DataFrame
import com.jetbrains.ml.tools.model.ClassesProbabilities
import com.jetbrains.ml.tools.model.Logit
import com.jetbrains.ml.tools.model.MLModel
import com.jetbrains.ml.tools.model.MLPredictionResult
import com.jetbrains.ml.tools.model.Probability

/**
 * ML model that applies optional feature preprocessing before delegating to the base model.
 * Its input features depend on the preprocessing and the base model, its predictions on the base model.
 */
class ModelPipeline<M : MLModel<out P>, P : Any>(
    val preprocessing: FeaturePreprocessor?,
    val baseModel: M,
    val info: Map<String, Any>,
) : MLModel<P>() {
    /**
     * Lazy, so deduceRequiredInput runs once, on first access, and its result is reused after
     * that.
     */
    override val inputFeatures: FeatureSet by lazy {
        if (preprocessing == null) {
            baseModel.inputFeatures
        } else {
            // The preprocessor works backwards from the base model's features to the raw features
            // it needs.
            preprocessing.deduceRequiredInput(baseModel.inputFeatures)
        }
    }
    /**
     * Read once at construction from the base model.
     */
    override val predictedType: Class<out P> = baseModel.predictedType

    override fun predictWithInputFeatures(features: Collection<Feature>): P {
        if (preprocessing == null) {
            return baseModel.predict(features)
        }
        // The base model's input features tell the preprocessor which features to produce.
        val preprocessed = preprocessing.preprocessFeatures(features, baseModel.inputFeatures)
        return baseModel.predict(preprocessed)
    }

    override fun buildPredictionsDataFrame(predictions: Collection<MLPredictionResult>): DataFrame {
        return baseModel.buildPredictionsDataFrame(predictions)
    }

    override fun predictBatchWithInputFeatures(
        contextFeatures: Collection<Feature>,
        itemFeatures: List<Collection<Feature>>,
    ): List<P> {
        // Without a preprocessor, both the context features and the item features pass through
        // unchanged as a pair, and the pair is then split into the two values.
        val (preprocessedContextFeatures, preprocessedItemFeatures) = preprocessing?.preprocessFeaturesBatch(
            contextFeatures, itemFeatures, baseModel.inputFeatures,
        ) ?: (contextFeatures to itemFeatures)
        return baseModel.predictBatch(preprocessedContextFeatures, preprocessedItemFeatures)
    }

    /**
     * A reified T makes the runtime check possible. If the base model predicts a subclass of T,
     * the check passes. The new pipeline shares the same preprocessor, base model and info
     * references.
     */
    inline fun <reified T: Any> predicting(): ModelPipeline<MLModel<T>, T> {
        // require throws IllegalArgumentException when the predicted type cannot be assigned to T.
        require(T::class.java.isAssignableFrom(baseModel.predictedType)) {
            "ML model predicts ${baseModel.predictedType.name}, which is not a kind of ${T::class.java.name}"
        }
        // The cast is unchecked, but the require above guarantees that predictedType is
        // compatible.
        @Suppress("UNCHECKED_CAST")
        return ModelPipeline(preprocessing, baseModel as MLModel<T>, info)
    }

    /**
     * Same check-then-cast as predicting, with the type fixed to ClassesProbabilities.
     */
    fun predictingClasses(): ModelPipeline<MLModel<ClassesProbabilities>, ClassesProbabilities> {
        require(ClassesProbabilities::class.java.isAssignableFrom(baseModel.predictedType)) {
            "ML model predicts ${baseModel.predictedType.name}, which is not a kind of ${ClassesProbabilities::class.java.name}"
        }
        @Suppress("UNCHECKED_CAST")
        return ModelPipeline(preprocessing, baseModel as MLModel<ClassesProbabilities>, info)
    }

    /**
     * Same check-then-cast, narrowed to Logit.
     */
    fun predictingLogit(): ModelPipeline<MLModel<Logit>, Logit> {
        require(Logit::class.java.isAssignableFrom(baseModel.predictedType)) {
            "ML model predicts ${baseModel.predictedType.name}, which is not a kind of ${Logit::class.java.name}"
        }
        @Suppress("UNCHECKED_CAST")
        return ModelPipeline(preprocessing, baseModel as MLModel<Logit>, info)
    }

    /**
     * Same check-then-cast, narrowed to Probability.
     */
    fun predictingProbability(): ModelPipeline<MLModel<Probability>, Probability> {
        require(Probability::class.java.isAssignableFrom(baseModel.predictedType)) {
            "ML model predicts ${baseModel.predictedType.name}, which is not a kind of ${Probability::class.java.name}"
        }
        @Suppress("UNCHECKED_CAST")
        return ModelPipeline(preprocessing, baseModel as MLModel<Probability>, info)
    }
}
