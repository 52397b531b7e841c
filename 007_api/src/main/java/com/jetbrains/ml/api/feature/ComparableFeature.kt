package com.jetbrains.ml.api.feature

import java.util.Arrays
import java.util.Objects

/**
 * Base of the features that compare by value: two are equal when their signatures and values are,
 * arrays compared by content.
 */
abstract class ComparableFeature {
  /**
   * Arrays are compared by content in equals and hashed by content in hashCode.
   */
  abstract val value: Any?

  override fun equals(other: Any?): Boolean =
    this is Feature && other is ComparableFeature && other is Feature && signature == other.signature && Objects.deepEquals(value, other.value)

  /**
   * Wrapping the value in an array lets primitive arrays hash by content, matching deepEquals in
   * equals.
   */
  override fun hashCode(): Int = Objects.hash((this as? Feature)?.signature, Arrays.deepHashCode(arrayOf(value)))

  override fun toString(): String = "${(this as? Feature)?.name}=$value"
}
