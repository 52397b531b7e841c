package com.jetbrains.ml.api.feature

/**
 * A set of features given by their signatures: the output asked of a preprocessor, or the input
 * that a model requires.
 */
interface FeatureSet {
  /**
   * True when a feature of this signature belongs to the set.
   */
  operator fun contains(signature: FeatureSignature): Boolean

  /**
   * The signatures this set requires that none of [provided] declares.
   */
  fun selectMissingSignatures(provided: Collection<FeatureSignature>): Collection<FeatureSignature>

  /**
   * Keeps the order of signatures.
   */
  fun selectSignatures(signatures: Collection<FeatureSignature>): Collection<FeatureSignature> = signatures.filter { it in this }

  fun selectMissingFeatures(features: Collection<Feature>): Collection<FeatureSignature> =
    selectMissingSignatures(features.map { it.signature })

  /**
   * Returns the features whose signature this set does not contain.
   */
  fun selectFeaturesNotFromThis(features: Collection<Feature>): Collection<Feature> = selectOnlyNotFrom(features, this)

  companion object {
    /**
     * Holds every feature and requires none.
     */
    val ALL: FeatureSet = object : FeatureSet {
      // ALL contains everything yet reports nothing missing.
      override fun contains(signature: FeatureSignature): Boolean = true
      override fun selectMissingSignatures(provided: Collection<FeatureSignature>): Collection<FeatureSignature> = emptyList()
    }

    /**
     * Holds the features that [signatures] declare, and requires all of them.
     */
    fun of(signatures: Collection<FeatureSignature>): FeatureSet = object : FeatureSet {
      // A Null signature is contained only when the declared type admits Null.
      override fun contains(signature: FeatureSignature): Boolean = signature.isDeclaredBy(signatures)
      // A required signature counts as provided when a provided one of the same name admits it;
      // e.g. a Null score satisfies a nullable double score.
      override fun selectMissingSignatures(provided: Collection<FeatureSignature>): Collection<FeatureSignature> =
        signatures.filterNot { it.isDeclaredBy(provided) }
      override fun toString(): String = signatures.toString()
    }

    // Both selectors keep the input order.
    fun selectOnlyFrom(features: Collection<Feature>, set: FeatureSet): List<Feature> = features.filter { it.signature in set }

    fun selectOnlyNotFrom(features: Collection<Feature>, set: FeatureSet): List<Feature> = features.filterNot { it.signature in set }
  }
}
