package com.jetbrains.ml.tools.model

/**
 * Binary ML model which can provide probability prediction.
 */
interface Probability {
  /**
   * The probability lies in [0, 1].
   */
  val probability: Double
}
