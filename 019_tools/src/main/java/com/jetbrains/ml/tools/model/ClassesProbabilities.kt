package com.jetbrains.ml.tools.model

/**
 * An ML model which can provide probability prediction for every event.
 */
interface ClassesProbabilities {
  /**
   * One probability for each event; each value lies in [0, 1].
   */
  val probabilities: Map<String, Double>
}
