package com.jetbrains.ml.tools.model

/**
 * Binary ML model which can provide logit prediction.
 */
interface Logit {
  /**
   * A logit is unbounded; applying the sigmoid gives the probability, so 0 maps to 0.5.
   */
  val logit: Double
}
