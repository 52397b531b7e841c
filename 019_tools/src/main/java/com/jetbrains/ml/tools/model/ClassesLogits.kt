package com.jetbrains.ml.tools.model

/**
 * An ML model which can provide logit prediction for every event.
 */
interface ClassesLogits {
  /**
   * One logit for each event, keyed by name.
   */
  val logits: Map<String, Double>
}
