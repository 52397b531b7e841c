package com.jetbrains.ml.building.blocks.model.classical

/**
 * @property probas [List] of [Double], where i-th entry contains probability that the sample belongs to the i-th class.
 * The list has the same cardinality as the list of corresponding classes' names, given by [Classifier.predictedClasses] method.
 */
class ClassesProbabilities(val probas: List<Double>) {
    /**
     * The string form shows only the probability list, which follows the order of the class names.
     */
    override fun toString() = "ClassifierPrediction(probas=$probas)"
}
