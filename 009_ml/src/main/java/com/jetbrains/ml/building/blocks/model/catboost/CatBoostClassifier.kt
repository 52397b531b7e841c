/*
 * Wraps a CatBoost model as a classifier that returns one probability per class, in the order of
 * the class names read from the model's metadata when it is built. Each prediction converts rows
 * with toCatBoostFormat, runs the model, and checks the raw output's shape against the class
 * count. It then turns raw scores into probabilities: a sigmoid for two classes, a softmax
 * otherwise.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.ml.building.blocks.model.classical.ClassesProbabilities
import com.jetbrains.ml.building.blocks.model.classical.Classifier
import com.jetbrains.ml.building.blocks.model.classical.DatasetColumns
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.E
import kotlin.math.exp
import kotlin.math.pow

class CatBoostClassifier(private val model: CatBoostModel) : Classifier {
    override val predictedClasses: List<String>

    init {
        // The metadata entry class_params must be a JSON object whose class_names array holds the
        // labels; getValue throws if either key is missing.
        val classParams = model.metadata.getValue("class_params")
        val json = Json
        val jsonObject = json.decodeFromString<JsonObject>(classParams)
        val classNames = jsonObject.getValue("class_names").jsonArray
        predictedClasses = classNames.map { it.jsonPrimitive.content }
    }

    override fun predict(row: DatasetColumns, parameters: Map<String, Any>): ClassesProbabilities {
        val (numericalColumns, categoricalColumns, textColumns) = toCatBoostFormat(row, model)
        val prediction = checkNotNull(model.predict(numericalColumns, categoricalColumns, textColumns, arrayOf()))
        // Fewer than two classes is rejected; with two classes the model gives one raw score per
        // object, with more it gives one score per class.
        check(predictedClasses.size > 1)
        if (predictedClasses.size == 2) {
            check(prediction.predictionDimension == 1)
        } else {
            check(prediction.predictionDimension == predictedClasses.size)
        }
        check(prediction.objectCount == 1) { prediction.objectCount.toString() }

        return if (predictedClasses.size == 2) {
            // The sigmoid of the single score is taken as the probability of the second listed
            // class, so it goes to index 1; e.g. a score of 0 gives [0.5, 0.5].
            val p = sigmoid(prediction[0, 0])
            ClassesProbabilities(listOf(1.0 - p, p))
        } else {
            ClassesProbabilities(softmax(prediction.copyObjectPredictions(0)))
        }
    }

    override fun predictBatch(rows: List<DatasetColumns>, parameters: Map<String, Any>): List<ClassesProbabilities> {
        val (numerical, categorical, text) = toCatBoostFormat(rows, model)
        val prediction = checkNotNull(model.predict(numerical, categorical, text, arrayOf()))
        check(predictedClasses.size > 1)
        if (predictedClasses.size == 2) {
            check(prediction.predictionDimension == 1)
        } else {
            check(prediction.predictionDimension == predictedClasses.size)
        }
        // The model must return one row of scores per input row, in input order, so output index
        // it belongs to rows[it].
        check(prediction.objectCount == rows.size) { prediction.objectCount.toString() }

        return if (predictedClasses.size == 2) {
            rows.indices.map {
                val p = sigmoid(prediction[it, 0])
                ClassesProbabilities(listOf(1.0 - p, p))
            }
        } else {
            rows.indices.map { ClassesProbabilities(softmax(prediction.copyObjectPredictions(it))) }
        }
    }

    /**
     * Maps any real score into (0, 1); e.g. x = 2 gives about 0.88.
     */
    private fun sigmoid(x: Double) = 1.0 / (1 + E.pow(-x))
    /**
     * Exponentiates each score and divides by their sum so the results add up to 1; e.g. [0, ln 2]
     * gives [1/3, 2/3].
     */
    private fun softmax(x: DoubleArray): List<Double> {
        val exps = x.map { exp(it) }
        val sumExps = exps.sum()
        return exps.map { it / sumExps }
    }
}
