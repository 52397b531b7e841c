/*
 * A decision function that yields class probabilities and names the classes it predicts.
 */
package com.jetbrains.ml.tools.model

interface Classifier : DecisionFunction<ClassesProbabilities> {
  val predictedClasses: List<String>
}
