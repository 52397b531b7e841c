package com.jetbrains.ml.tools.task

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureFilter
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.random.Random

/**
 * Toolset library allows describing session features and context features using a simple tree-like
 * structure. To do it clients should build a [MLFeaturesTree] through the [MLFeaturesTreeBuilder].
 *
 * @param featuresPerLevel Schema structure for each level of the tree in order from the most generic information to the most
 * specific information. E.g., user features first, session features second, and candidate features third.
 * @param randomSeed Seed for the session ID generator.
 */
open class MLFeaturesTreeBuilder internal constructor(
  val featuresPerLevel: List<List<FeatureDeclaration<*>>>,
  randomSeed: Long = 1L,
) {

  init {
    require(featuresPerLevel.isNotEmpty()) {
      "ML task must contain at least one level"
    }
  }

  /**
   * With the default seed, every builder produces the same sequence of ids.
   */
  private val treeIdGenerator = Random(randomSeed)

  /**
   * Each built tree gets its own lock and starts with the full schema.
   */
  fun buildMLFeaturesTree(
    customSessionId: Long? = null,
    featureFilter: FeatureFilter? = null,
  ): MLFeaturesTree {
    return MLFeaturesTree(
      featureFilter = featureFilter ?: FeatureFilter.ACCEPT_ALL,
      schema = featuresPerLevel,
      upperNodes = emptyList(),
      lock = ReentrantReadWriteLock(),
      id = customSessionId ?: treeIdGenerator.nextLong(),
    )
  }
}
