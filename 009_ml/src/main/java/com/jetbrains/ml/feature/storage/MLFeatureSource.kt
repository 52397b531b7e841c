/*
 * Marks where features come from: providers, another storage, or a local declarator.
 */
package com.jetbrains.ml.feature.storage

import com.jetbrains.ml.feature.FeatureDeclarator

sealed interface MLFeatureSource<T> {
  class Provided<T> : MLFeatureSource<T>
  class FromStorage<T> : MLFeatureSource<T>
  class Local<T>(val declarator: FeatureDeclarator<T>) : MLFeatureSource<T>
}
