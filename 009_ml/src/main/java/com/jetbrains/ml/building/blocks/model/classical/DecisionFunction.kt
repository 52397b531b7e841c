package com.jetbrains.ml.building.blocks.model.classical

/**
 * Decision function of an MLModel, which is applied to [DatasetColumns]s corresponding to the items of interest.
 */
sealed interface DecisionFunction<P> {
    /**
     * Predicts the decision value of an instance represented as an element of the [DatasetColumns].
     * @param row columns representing the item, values of which are decision function parameters.
     * @param parameters hyper-parameters of the model.
     * @return the predicted decision function value.
     */
    fun predict(row: DatasetColumns, parameters: Map<String, Any?>): P

    /**
     * Predicts the decision value of multiple instances represented as elements of the [DatasetColumns].
     * @param rows columns representing the instances, values of which are decision function parameters.
     * @param parameters hyper-parameters of the model.
     * @return the list of predicted decision function values for each of the elements in the [rows].
     */
    fun predictBatch(rows: List<DatasetColumns>, parameters: Map<String, Any?>): List<P>
}
