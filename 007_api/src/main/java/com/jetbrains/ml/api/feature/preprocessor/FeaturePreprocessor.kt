package com.jetbrains.ml.api.feature.preprocessor

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureSet

/**
 * An entity capable of reading input features and producing output features after some processing.
 *
 * Typically bundled as a part of [model][MLModel] to provide additional preprocessing on top of the
 * basic feature set (e.g. normalization).
 *
 * However, if the required output is known a priori, [FeaturePreprocessor] can be used by a
 * feature provider to produce high-level features straight away.
 */
abstract class FeaturePreprocessor {
  /**
   * Processes [features] and computes as many features in [requiredOutput] as possible.
   * The result must satisfy [requiredOutput].
   *
   * ⚠️This method must not consume/modify [features], producing a new collection instead.
   * Upon execution of this method, [features] must be intact.
   */
  abstract fun preprocessFeatures(features: Collection<Feature>,
                                  requiredOutput: FeatureSet): Collection<Feature>

  /**
   * Processes the 2 groups of features: [contextFeatures] and [itemFeatures].
   *
   * This method must compute as many features from [requiredOutput] as possible.
   * The first item of the result, resulting context features, must satisfy context section of [requiredOutput] as
   * specified in [FeatureSet].
   *
   * The second item of the result, resulting item local features, must satisfy item section of [requiredOutput] as
   * specified in [FeatureSet].
   *
   * ⚠️This method must not consume/modify [itemFeatures], producing a new collection instead.
   * Upon execution of this method, [itemFeatures] must be intact.
   */
  abstract fun preprocessFeaturesBatch(contextFeatures: Collection<Feature>,
                                       itemFeatures: List<Collection<Feature>>,
                                       requiredOutput: FeatureSet): Pair<Collection<Feature>, List<Collection<Feature>>>

  /**
   * From [requiredOutput] constructs a [FeatureSet] representing features required as an input to produce
   * the output requested in [requiredOutput].
   */
  abstract fun deduceRequiredInput(requiredOutput: FeatureSet): FeatureSet
}
