/*
 * Declarations are signatures that also turn values into features. Every companion factory goes
 * through the private of, which wraps an optional description in LogsMetadata and builds an
 * OfValues. The superclass constructor turns that LogsMetadata into FusMetadata, and OfValues
 * hands the same fusMetadata to each holder it builds. A feature built this way therefore carries
 * the declaration's name and metadata. The holder is chosen by the value's runtime class, not by
 * the declared type.
 */
package com.jetbrains.ml.api.feature

import com.jetbrains.ml.api.logs.FusMetadata
import com.jetbrains.ml.api.logs.LogsMetadata

/**
 * Declares a feature of values [T]: its name, type and metadata, and how a value becomes a [Feature].
 * Features built by [with] carry the declaration's metadata, so their signature equals it.
 */
abstract class FeatureDeclaration<T>(name: String, type: FeatureValueType, val logsMetadata: LogsMetadata? = null) :
  FeatureSignature(name, type, logsMetadata?.let { FusMetadata(it.ruleId, it.lazyDescription) }) {

  abstract infix fun with(value: T): Feature

  abstract fun withName(newName: String): FeatureDeclaration<T>

  /**
   * The same declaration that also takes null, which becomes a [Feature.Null].
   */
  fun nullable(): FeatureDeclaration<T?> = OfValues(name, FeatureValueType.Nullable<T>(type), logsMetadata)

  /**
   * Builds the holder that fits the value's class.
   */
  private class OfValues<T>(name: String, type: FeatureValueType, logsMetadata: LogsMetadata?) :
    FeatureDeclaration<T>(name, type, logsMetadata) {
    // Classes outside this list, such as a Short or a List, reach the else branch and throw
    // IllegalArgumentException naming the feature and the class.
    override fun with(value: T): Feature = when (value) {
      // A null value arrives only through nullable(). The Feature.Null keeps the name and
      // metadata, and a set built from the nullable declaration still contains it, because the
      // Nullable type's kinds include Null.
      null -> Feature.Null(name, fusMetadata)
      is Boolean -> Feature.Boolean.Holder(value, name, fusMetadata)
      is Int -> Feature.Int32.Holder(value, name, fusMetadata)
      is Long -> Feature.Int64.Holder(value, name, fusMetadata)
      is Float -> Feature.Float.Holder(value, name, fusMetadata)
      is Double -> Feature.Double.Holder(value, name, fusMetadata)
      is String -> Feature.String.Holder(value, name, fusMetadata)
      is IntArray -> Feature.Int32Embedding.Holder(value, name, fusMetadata)
      is LongArray -> Feature.Int64Embedding.Holder(value, name, fusMetadata)
      is FloatArray -> Feature.FloatEmbedding.Holder(value, name, fusMetadata)
      is DoubleArray -> Feature.DoubleEmbedding.Holder(value, name, fusMetadata)
      else -> throw IllegalArgumentException("Feature $name can't hold ${value!!::class.java.name}")
    }

    // Keeps the type and logsMetadata, so the renamed declaration keeps its description.
    override fun withName(newName: String): FeatureDeclaration<T> = OfValues(newName, type, logsMetadata)
  }

  companion object {
    /**
     * Each factory fixes the value type. Without a description, logsMetadata and therefore
     * fusMetadata stay null; with one, only the description is passed.
     */
    fun boolean(name: String, lazyDescription: (() -> String)? = null): FeatureDeclaration<Boolean> =
      of(name, FeatureValueType.Boolean, lazyDescription)

    fun int(name: String, lazyDescription: (() -> String)? = null): FeatureDeclaration<Int> =
      of(name, FeatureValueType.Int, lazyDescription)

    fun long(name: String, lazyDescription: (() -> String)? = null): FeatureDeclaration<Long> =
      of(name, FeatureValueType.Long, lazyDescription)

    fun float(name: String, lazyDescription: (() -> String)? = null): FeatureDeclaration<Float> =
      of(name, FeatureValueType.Float, lazyDescription)

    fun double(name: String, lazyDescription: (() -> String)? = null): FeatureDeclaration<Double> =
      of(name, FeatureValueType.Double, lazyDescription)

    /**
     * values become possibleValues, which never affect matching, since any string type matches any
     * other.
     */
    fun string(name: String, values: List<String>? = null, lazyDescription: (() -> String)? = null): FeatureDeclaration<String> =
      of(name, FeatureValueType.String(values), lazyDescription)

    /**
     * A null length matches embeddings of any length with the same element type. Embedding
     * declarations take no description.
     */
    fun embeddingInt(name: String, length: Int?): FeatureDeclaration<IntArray> = of(name, FeatureValueType.EmbeddingInt(length), null)

    fun embeddingLong(name: String, length: Int?): FeatureDeclaration<LongArray> = of(name, FeatureValueType.EmbeddingLong(length), null)

    fun embeddingFloat(name: String, length: Int?): FeatureDeclaration<FloatArray> = of(name, FeatureValueType.EmbeddingFloat(length), null)

    fun embeddingDouble(name: String, length: Int?): FeatureDeclaration<DoubleArray> = of(name, FeatureValueType.EmbeddingDouble(length), null)

    /**
     * T is not checked against type, so the caller's T must fit the holder class that
     * OfValues.with picks for such values.
     */
    private fun <T> of(name: String, type: FeatureValueType, lazyDescription: (() -> String)?): FeatureDeclaration<T> =
      OfValues(name, type, lazyDescription?.let { LogsMetadata(lazyDescription = it) })

    /**
     * The declaration of a feature with this signature.
     */
    internal fun of(signature: FeatureSignature): FeatureDeclaration<*> =
      OfValues<Any?>(signature.name, signature.type, signature.fusMetadata?.let { LogsMetadata(it.ruleId, it.lazyDescription) })
  }
}
