/*
 * Marks decision functions whose predictions are Double values.
 */
package com.jetbrains.ml.building.blocks.model.classical

interface Regressor : DecisionFunction<Double>
