package com.jetbrains.ml.api.feature

import com.jetbrains.ml.api.logs.FusMetadata

/**
 * Identifies a feature by its [name] and [type]. Signatures are equal when name, type and metadata
 * are, so the same signature with and without metadata are two signatures.
 */
open class FeatureSignature(val name: String, val type: FeatureValueType, val fusMetadata: FusMetadata? = null) {
  /**
   * This signature without the null value; null when the type allows no other value.
   */
  open val asNonNullable: FeatureSignature?
    get() {
      // A type without Null returns this signature itself.
      if (FeatureValueType.Null !in type.kinds) return this
      val kinds = type.kinds - FeatureValueType.Null
      // e.g. Nullable(Double) gives plain Double, since UnionType.of collapses a single kind. A
      // type that is only Null gives null.
      return if (kinds.isEmpty()) null else FeatureSignature(name, UnionType.of(*kinds.toTypedArray()), fusMetadata)
    }

  /**
   * The same name, with a type whose values may be read as this type or as the [other]'s.
   */
  fun united(other: FeatureSignature): FeatureSignature = FeatureSignature(name, type.united(other.type), fusMetadata)

  /**
   * Metadata takes part here, so a described and an undescribed signature differ, though
   * isDeclaredBy matches them.
   */
  override fun equals(other: Any?): Boolean =
    other is FeatureSignature && name == other.name && type == other.type && fusMetadata == other.fusMetadata

  /**
   * Combines the same three fields as equals.
   */
  override fun hashCode(): Int = 31 * (31 * name.hashCode() + type.hashCode()) + (fusMetadata?.hashCode() ?: 0)

  override fun toString(): String = "$name: $type"
}

/**
 * True when one of [signatures] has this name and a type that this signature's values may be read
 * as; metadata is not compared.
 */
fun FeatureSignature.isDeclaredBy(signatures: Collection<FeatureSignature>): Boolean =
  signatures.any { it.name == name && it.type.admits(type) }

/**
 * Matches by the feature's signature only; the value is not looked at.
 */
fun Feature.isDeclaredBy(signatures: Collection<FeatureSignature>): Boolean = signature.isDeclaredBy(signatures)

/**
 * The first feature that [signature] declares, or null.
 */
fun Collection<Feature>.findFeatureMatching(signature: FeatureSignature): Feature? =
  firstOrNull { it.isDeclaredBy(listOf(signature)) }
