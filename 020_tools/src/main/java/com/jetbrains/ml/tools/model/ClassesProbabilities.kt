package com.jetbrains.ml.tools.model

// TODO: Consider introducing Probability value class
class ClassesProbabilities(val probas: Map<String, Double>) {
  /**
   * Prints as ClassifierPrediction, not as this class's name.
   */
  override fun toString(): String {
    return "ClassifierPrediction(probas=$probas)"
  }
}
