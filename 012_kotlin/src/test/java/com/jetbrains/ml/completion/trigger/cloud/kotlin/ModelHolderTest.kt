/*
 * Builds a classifier pipeline from this package's ModelHolder stream, closing the stream once
 * loaded. It pins the probability of yes for two fixed foo and bar inputs, 0.148 and 0.963, within
 * 0.001.
 */
package com.jetbrains.ml.completion.trigger.cloud.kotlin

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.tools.model.pipeline.ModelPipelineLoader
import kotlin.test.Test
import kotlin.test.assertEquals

class ModelHolderTest {
  @Test
  fun `serves a classifier pipeline`() {
    val pipeline = ModelHolder.getStream().use { ModelPipelineLoader.loadBlocking(it) }.predictingClasses()
    val foo = FeatureDeclaration.double("foo")
    val bar = FeatureDeclaration.int("bar")
    assertEquals(0.148, pipeline.predict(listOf(foo with 0.0, bar with 0)).probabilities.getValue("yes"), 1e-3)
    assertEquals(0.963, pipeline.predict(listOf(foo with 1.0, bar with 11)).probabilities.getValue("yes"), 1e-3)
  }
}
