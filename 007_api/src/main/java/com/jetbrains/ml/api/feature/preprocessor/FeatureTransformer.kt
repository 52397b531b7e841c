package com.jetbrains.ml.api.feature.preprocessor

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.api.feature.FeatureSignature
import com.jetbrains.ml.api.feature.findFeatureMatching
import com.jetbrains.ml.api.feature.isDeclaredBy

/**
 * A simplified implementation of [FeaturePreprocessor] providing the following layer of abstraction: \
 * A transformation in its basic form deterministically and independently maps values of
 * [inputFeatures] features to other features.
 *
 * A trivial example: adding a sine of the [inputFeatures] value as an additional feature.
 *
 * The interaction with [FeaturePreprocessor] API and a [MLModel] is supported.
 *
 * A general form of a feature provider changing features is a [FeaturePreprocessor].
 *
 * @property inputFeatures input feature signature that gets transformed
 * @property output signatures of the features that will be produced by this preprocessor when given input feature
 */
abstract class FeatureTransformer(val inputFeatures: List<FeatureSignature>) : FeaturePreprocessor() {
  constructor(inputFeature: FeatureSignature) : this(listOf(inputFeature))

  /**
   * Signatures of all features that this transformer may produce.
   */
  abstract val output: Collection<FeatureSignature>

  /**
   * Produces a [Collection] of [Feature] objects produced from [feature].
   *
   * This method must produce features that are declared by [output], but may produce only a subset of all declared
   * features, when it is known that [requiredOutput] does not contain some outputs.
   *
   * Returning an empty collection indicates ignoring and removing the feature.
   *
   * This must return an immutable collection.
   */
  abstract fun transformFeature(feature: Feature, requiredOutput: FeatureSet): Collection<Feature>

  /**
   * Based on [output], collects all features that are required as inputs to produce features in [requiredOutput].
   */
  override fun deduceRequiredInput(requiredOutput: FeatureSet): FeatureSet = object : FeatureSet {

    // Inputs are always needed. A requested signature that this transformer produces is not, since
    // it is computed here. Any other requested signature must be supplied upstream.
    override operator fun contains(signature: FeatureSignature): Boolean {
      if (signature.isDeclaredBy(inputFeatures)) return true
      val isInOutput = signature.isDeclaredBy(requiredOutput.selectSignatures(output))
      return !isInOutput && requiredOutput.contains(signature)
    }

    override fun selectMissingSignatures(provided: Collection<FeatureSignature>): Collection<FeatureSignature> {
      val nonProvidedInputFeatures = inputFeatures.filterNot { it.isDeclaredBy(provided) }
      // Requested outputs of this transformer are never reported missing; its unprovided inputs
      // are reported instead.
      val originalMissing = requiredOutput.selectMissingSignatures(provided).filterNot { it.isDeclaredBy(output) }
      return nonProvidedInputFeatures + originalMissing
    }
  }

  final override fun preprocessFeatures(features: Collection<Feature>, requiredOutput: FeatureSet): Collection<Feature> {
    // Inputs absent from features are skipped, so their outputs are simply not produced.
    val inputFeatureValues = inputFeatures.mapNotNull { features.findFeatureMatching(it) }
    val transformedFeatures = inputFeatureValues.flatMap { feature -> transformFeature(feature, requiredOutput) }
    // Consumed inputs are dropped from the pass-through set; they survive only if transformFeature
    // returns them.
    val otherFeatures = features.filter { it !in inputFeatureValues }
    // Both checks throw IllegalStateException, so a transformer emitting unrequested or undeclared
    // features fails the whole call.
    val extraFeatures = FeatureSet.selectOnlyNotFrom(transformedFeatures, requiredOutput)
    check(extraFeatures.isEmpty()) {
      "Preprocessor $this has produced features that are not required in the output: $extraFeatures"
    }
    val notDeclaredFeatures = transformedFeatures.filterNot { feature -> feature.isDeclaredBy(output) }
    check(notDeclaredFeatures.isEmpty()) {
      "Preprocessor $this has produced features that were not declared in the output: $notDeclaredFeatures"
    }
    // Untouched features are filtered by requiredOutput too, matching the check applied to
    // transformed ones.
    return transformedFeatures + FeatureSet.selectOnlyFrom(otherFeatures, requiredOutput)
  }

  override fun preprocessFeaturesBatch(contextFeatures: Collection<Feature>, itemFeatures: List<Collection<Feature>>,
                                       requiredOutput: FeatureSet): Pair<Collection<Feature>, List<Collection<Feature>>> {
    // By delegating to the simple implementation, we are not taking advantage of caching the transformation.

    val transformedContextFeatures = preprocessFeatures(contextFeatures, requiredOutput)
    // The same requiredOutput applies to the context and to every item, and each item is
    // transformed independently.
    val transformedLocalFeatures = itemFeatures.map { localFeatures ->
      preprocessFeatures(localFeatures, requiredOutput)
    }
    return transformedContextFeatures to transformedLocalFeatures
  }
}
