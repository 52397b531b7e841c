/*
 * Builds a FeaturePreprocessor from a raw byte payload.
 */
package com.jetbrains.ml.api

interface FeaturePreprocessorFactory {
  fun createFeaturePreprocessor(payload: ByteArray): FeaturePreprocessor
}
