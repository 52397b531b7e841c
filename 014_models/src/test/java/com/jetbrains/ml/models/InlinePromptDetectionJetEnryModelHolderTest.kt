/*
 * Loads the prompt detection pipeline from its holder's stream and feeds it only the raw
 * INPUT_STRING. It checks that an English request scores about 0.953 for class prompt and a code
 * fragment about 0.047, each within 0.001.
 */
package com.jetbrains.ml.models

import com.jetbrains.ml.preprocessors.INPUT_STRING
import com.jetbrains.ml.tools.model.pipeline.ModelPipelineLoader
import kotlin.test.Test
import kotlin.test.assertEquals

class InlinePromptDetectionJetEnryModelHolderTest {
  @Test
  fun `serves a prompt detection pipeline over JetEnry features`() {
    val pipeline = InlinePromptDetectionJetEnryModelHolder.getStream().use { ModelPipelineLoader.loadBlocking(it) }.predictingClasses()
    assertEquals(0.953, pipeline.predict(listOf(INPUT_STRING with "please explain how to list files")).probabilities.getValue("prompt"), 1e-3)
    assertEquals(0.047, pipeline.predict(listOf(INPUT_STRING with "foo(bar[0])")).probabilities.getValue("prompt"), 1e-3)
  }
}
