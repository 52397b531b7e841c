/*
 * Loads the imports ranking pipeline from the holder's stream and checks the regression logits it
 * gives for a two-item batch, with foo_is_undefined as the shared context and foo and bar set per
 * item.
 */
package com.jetbrains.ml.models.imports.ranking

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostRegressionResult
import com.jetbrains.ml.tools.model.pipeline.ModelPipelineLoader
import kotlin.test.Test
import kotlin.test.assertEquals

class ImportsRankingModelHolderTest {
  @Test
  fun `serves a ranker pipeline`() {
    val pipeline = ImportsRankingModelHolder.getStream().use { ModelPipelineLoader.loadBlocking(it) }.predicting<CatBoostRegressionResult>()
    val foo = FeatureDeclaration.int("foo")
    val undefined = FeatureDeclaration.boolean("foo_is_undefined")
    val bar = FeatureDeclaration.int("bar")
    // The single context feature applies to both items; the expected logits are 101 for foo 1, bar
    // 2 and 1100 for foo 0, bar 3.
    val scores = pipeline.predictBatch(listOf(undefined with false), listOf(listOf(foo with 1, bar with 2), listOf(foo with 0, bar with 3)))
    assertEquals(listOf(101.0, 1100.0), scores.map { it.logit })
  }
}
