/*
 * Converts values toward one target type; a source type without a value converter counts as
 * unconvertible.
 */
package com.jetbrains.ml.api.feature

interface TypeConverter<T> {
  val toType: FeatureValueType<T>
  fun <F> makeValueConverter(fromType: FeatureValueType<F>): ValueConverter<F, T>?
  fun <F> canConvertFrom(from:FeatureValueType<F>):Boolean = makeValueConverter(from) != null
}
