package com.jetbrains.ml.tools.model.catboost.prediction

import com.jetbrains.ml.tools.model.ClassesLogits
import com.jetbrains.ml.tools.model.ClassesProbabilities
import com.jetbrains.ml.tools.model.MLPredictionResult

/**
 * The logit and the probability of each class, keyed by class name.
 */
data class CatBoostClassesProbabilities(
  override val logits: Map<String, Double>,
  override val probabilities: Map<String, Double>,
) : ClassesProbabilities, ClassesLogits, MLPredictionResult
