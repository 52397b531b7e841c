package com.jetbrains.ml.building.blocks.model.classical

/**
 * Each prediction holds one probability per entry of predictedClasses, at the same index.
 */
interface Classifier : DecisionFunction<ClassesProbabilities> {
    /**
     * Returns the list of predicted classes' names, i-th entry of which describes the class,
     * for which the i-th entry of [ClassesProbabilities.probas] is considered in [predict] and [predictBatch] methods.
     *
     * @return the list of predicted classes' names.
     */
    val predictedClasses: List<String>
}
