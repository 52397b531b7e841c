package com.jetbrains.ml.tools.model

/**
 * A prediction of a model, as [MLModel.buildPredictionsDataFrame] receives it.
 */
interface MLPredictionResult
