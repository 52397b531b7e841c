package com.jetbrains.ml.api.feature

import java.util.Objects

/**
 * The type of a feature value: one of the kinds below, a [Nullable] kind, or a [UnionType] of the
 * kinds that one value may be read as.
 *
 * Nested types named String, Int, Long, Float, Double and Boolean shadow the kotlin ones in this
 * scope, so kotlin types are written in full.
 */
sealed class FeatureValueType {
  object Boolean : FeatureValueType()
  object Int : FeatureValueType()
  object Long : FeatureValueType()
  object Float : FeatureValueType()
  object Double : FeatureValueType()

  /**
   * The type of a feature without a value.
   */
  object Null : FeatureValueType()

  /**
   * Any string matches any other string type; [possibleValues] only describes the expected values.
   */
  data class String(val possibleValues: Collection<kotlin.String>? = null) : FeatureValueType()

  /**
   * An embedding of [length] elements; a null length matches embeddings of any length.
   */
  abstract class AnEmbedding<T>(val length: kotlin.Int?) : FeatureValueType() {
    /**
     * Needs the same embedding class and length. Here a null length equals only null, unlike in
     * matches.
     */
    override fun equals(other: Any?): kotlin.Boolean = other is AnEmbedding<*> && other.javaClass == javaClass && other.length == length
    /**
     * Hashes the same class and length that equals compares.
     */
    override fun hashCode(): kotlin.Int = Objects.hash(javaClass, length)
    /**
     * e.g. "EmbeddingFloat(3)".
     */
    override fun toString(): kotlin.String = "${javaClass.simpleName}($length)"
  }

  class EmbeddingInt(length: kotlin.Int?) : AnEmbedding<IntArray>(length)
  class EmbeddingLong(length: kotlin.Int?) : AnEmbedding<LongArray>(length)
  class EmbeddingFloat(length: kotlin.Int?) : AnEmbedding<FloatArray>(length)
  class EmbeddingDouble(length: kotlin.Int?) : AnEmbedding<DoubleArray>(length)

  /**
   * [baseType] or no value at all.
   */
  data class Nullable<T>(val baseType: FeatureValueType) : FeatureValueType() {
    /**
     * A nested Nullable reduces to the innermost base type.
     */
    override val nonNullable: FeatureValueType
      get() = baseType.nonNullable
    /**
     * e.g. Nullable(Double) has the kinds {Double, Null}.
     */
    override val kinds: Set<FeatureValueType>
      get() = baseType.kinds + Null
  }

  open val nonNullable: FeatureValueType
    get() = this

  /**
   * True only for the four embedding classes.
   */
  val isEmbedding: kotlin.Boolean
    get() = this is AnEmbedding<*>

  /**
   * The kinds that a value of this type may be read as.
   */
  internal open val kinds: Set<FeatureValueType>
    get() = setOf(this)

  /**
   * A type whose values may be read as this type or as [other].
   */
  fun united(other: FeatureValueType): FeatureValueType = UnionType.of(this, other)

  /**
   * True when a value of [other] may be read as this type, e.g. an integer read as Int or Long.
   */
  internal fun admits(other: FeatureValueType): kotlin.Boolean = kinds.any { kind -> other.kinds.any { kind.matches(it) } }

  /**
   * Strings match regardless of possibleValues. Embeddings match by class, and by length unless
   * either length is null. Other kinds match only by equality, so Int never matches Long.
   */
  private fun matches(other: FeatureValueType): kotlin.Boolean = when (this) {
    is String -> other is String
    is AnEmbedding<*> -> other is AnEmbedding<*> && other.javaClass == javaClass &&
                         (length == null || other.length == null || length == other.length)
    else -> this == other
  }

  /**
   * Objects print their simple name, e.g. "Double". Data class kinds print their generated form
   * instead.
   */
  override fun toString(): kotlin.String = javaClass.simpleName
}

/**
 * A type whose values may be read as any of [types]. Nested unions and nullable types are flattened.
 */
class UnionType(vararg types: FeatureValueType) : FeatureValueType() {
  /**
   * Flattened through kinds with duplicates dropped and first-seen order kept; e.g.
   * Nullable(Double), Int gives {Double, Null, Int}.
   */
  val types: Set<FeatureValueType> = types.flatMapTo(LinkedHashSet()) { it.kinds }

  override val kinds: Set<FeatureValueType>
    get() = types

  /**
   * Set equality ignores order, so Int | Long equals Long | Int.
   */
  override fun equals(other: Any?): kotlin.Boolean = other is UnionType && other.types == types
  override fun hashCode(): kotlin.Int = types.hashCode()
  override fun toString(): kotlin.String = types.joinToString(" | ")

  /**
   * of(Int, Int) is plain Int; of(Int, Long) is a union.
   */
  companion object {
    /**
     * The union of [types], or the only kind when they all are the same.
     */
    fun of(vararg types: FeatureValueType): FeatureValueType = UnionType(*types).let { it.types.singleOrNull() ?: it }
  }
}

/**
 * The types of the values that features hold, under the names that the features use.
 */
object PrimitiveType {
  /**
   * Int32 is Int and Int64 is Long.
   */
  val Int32: FeatureValueType = FeatureValueType.Int
  val Int64: FeatureValueType = FeatureValueType.Long
  val Float: FeatureValueType = FeatureValueType.Float
  val Double: FeatureValueType = FeatureValueType.Double
  val Boolean: FeatureValueType = FeatureValueType.Boolean
  /**
   * A string type without possible values.
   */
  val String: FeatureValueType = FeatureValueType.String()
  val Null: FeatureValueType = FeatureValueType.Null

  /**
   * Unlike the declaration factories, these lengths are never null.
   */
  fun EmbeddingFloat(length: Int): FeatureValueType = FeatureValueType.EmbeddingFloat(length)
  fun EmbeddingDouble(length: Int): FeatureValueType = FeatureValueType.EmbeddingDouble(length)
  fun EmbeddingInt32(length: Int): FeatureValueType = FeatureValueType.EmbeddingInt(length)
  fun EmbeddingInt64(length: Int): FeatureValueType = FeatureValueType.EmbeddingLong(length)
}
