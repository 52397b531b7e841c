/*
 * Marks decision functions whose prediction for each row is a single Double.
 */
package com.jetbrains.ml.tools.model

interface Regressor: DecisionFunction<Double>
