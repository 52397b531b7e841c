/*
 * Converts a single value from source type F to target type T.
 */
package com.jetbrains.ml.api.feature

interface ValueConverter<F, T> {
  fun convert(from: F): T
}
