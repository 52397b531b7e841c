/*
 * Maps each kind of feature value to a type that builds the matching Feature. Every type's
 * instantiate receives the feature name, an unevaluated declaration supplier and a value typed to
 * that kind, and returns the corresponding Feature. Categorical rejects values outside its set.
 * Nullable wraps another type, and nonNullable peels such wrappers off. Custom leaves instantiate
 * to its subclasses and carries a builder for an EventField instead.
 */
package com.jetbrains.ml.feature

import com.jetbrains.ml.logs.EventField

/**
 * Feature value represents a value of a single [Feature]. Possible types of a value are mapped to subclasses of this sealed class.
 */
sealed class FeatureValueType<T> {
  /**
   * The generic T ties the accepted value to the type, so callers cannot pass a Long to Int.
   * lazyDeclaration is handed on without being invoked.
   */
  abstract fun instantiate(name: String, lazyDeclaration: () -> String, value: T): Feature

  /**
   * Recurses through nested wrappers, so Nullable(Nullable(Int)).nonNullable is Int; any
   * non-Nullable type returns itself.
   */
  val nonNullable: FeatureValueType<*> get() = if (this is Nullable) baseType.nonNullable else this

  override fun toString(): String {
    // Objects and the non-data classes print their simple name, such as "Int". The data classes
    // generate their own toString, which overrides this one.
    return this::class.java.simpleName
  }

  object Boolean : FeatureValueType<kotlin.Boolean>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: kotlin.Boolean): Feature = Feature.Boolean(name, lazyDeclaration, value)

  }

  object Int : FeatureValueType<kotlin.Int>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: kotlin.Int): Feature = Feature.Int(name, lazyDeclaration, value)

  }

  object Long : FeatureValueType<kotlin.Long>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: kotlin.Long): Feature = Feature.Long(name, lazyDeclaration, value)
  }

  object Double : FeatureValueType<kotlin.Double>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: kotlin.Double): Feature = Feature.Double(name, lazyDeclaration, value)
  }

  object Float : FeatureValueType<kotlin.Float>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: kotlin.Float): Feature = Feature.Float(name, lazyDeclaration, value)
  }

  /**
   * As a data class, two Enum types over the same enumClass compare equal.
   */
  data class Enum<T : kotlin.Enum<*>>(val enumClass: java.lang.Class<T>) : FeatureValueType<T>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: T): Feature = Feature.Enum(name, lazyDeclaration, value)
  }

  object Text : FeatureValueType<String>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: String): Feature = Feature.Text(name, lazyDeclaration, value)
  }

  data class Categorical(val possibleValues: Set<String>) : FeatureValueType<String>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: String): Feature {
      // Membership is case-sensitive. With {"Java", "Kotlin"}, the value "kotlin" throws and names
      // "Kotlin" as the likely match; with no case-insensitive match the hint is null.
      if (!possibleValues.contains(value)) {
        val caseNonMatchingValue = possibleValues.firstOrNull {
          it.equals(value, ignoreCase = true)
        }
        throw IllegalArgumentException(
          "Feature $name cannot be assigned to value $value," +
          "all possible values are $possibleValues. Possible match (but case does not match): $caseNonMatchingValue",
        )
      }

      return Feature.Categorical(name, lazyDeclaration, value, possibleValues)
    }
  }

  /**
   * length may be null and is passed through without being compared to the array size here.
   */
  class EmbeddingFloat(val length: kotlin.Int?) : FeatureValueType<FloatArray>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: FloatArray): Feature {
      return Feature.EmbeddingFloat(name, length, lazyDeclaration, value)
    }

  }

  class EmbeddingLong(val length: kotlin.Int?) : FeatureValueType<LongArray>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: LongArray): Feature {
      return Feature.EmbeddingLong(name, length, lazyDeclaration, value)
    }
  }

  data class Nullable<T>(val baseType: FeatureValueType<T>) : FeatureValueType<T?>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: T?): Feature {
      // value may be null; baseType is forwarded so the Feature knows the underlying kind.
      return Feature.Nullable(name, lazyDeclaration, value, baseType)
    }

  }

  object Class : FeatureValueType<java.lang.Class<*>>() {
    override fun instantiate(name: String, lazyDeclaration: () -> String, value: java.lang.Class<*>): Feature {
      return Feature.Class(name, lazyDeclaration, value)
    }
  }

  /**
   * Declares no instantiate, so each concrete subclass must supply one.
   */
  abstract class Custom<T>(val eventFieldBuilder: (String) -> EventField<T>) : FeatureValueType<T>()
}
