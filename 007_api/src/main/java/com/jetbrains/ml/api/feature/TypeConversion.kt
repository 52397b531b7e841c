/*
 * Looks up a converter by its target type; the last converter registered for a type wins, and an
 * unknown type throws.
 */
package com.jetbrains.ml.api.feature

class TypeConversion(converters: Iterable<TypeConverter<*>>) {
  private val converters: Map<FeatureValueType<out Any>, TypeConverter<*>> = converters.associateBy { it.toType }

  @Suppress("UNCHECKED_CAST")
  fun <T> createTypeConverter(to: FeatureValueType<T>): TypeConverter<T> {
    return converters[to]?.let {
      it as TypeConverter<T>
    } ?: error("Type converter for type $to not found")
  }
}
