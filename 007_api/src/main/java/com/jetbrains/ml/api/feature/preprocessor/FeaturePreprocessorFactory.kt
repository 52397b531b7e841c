package com.jetbrains.ml.api.feature.preprocessor

/**
 * A factory of [FeaturePreprocessor] instances.
 */
interface FeaturePreprocessorFactory {
  /**
   * Constructs a feature preprocessor.
   *
   * @param payload model payload
   */
  fun createFeaturePreprocessor(payload: ByteArray): FeaturePreprocessor
}
