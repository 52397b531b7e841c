/*
 * Loads the code-classification pipeline from the holder's stream and, for each of three texts
 * passed as INPUT_STRING, takes the class whose probability is highest, expecting shell, text and
 * code in that order.
 */
package com.jetbrains.ml.models.jetenry

import com.jetbrains.ml.preprocessors.INPUT_STRING
import com.jetbrains.ml.tools.model.pipeline.ModelPipelineLoader
import kotlin.test.Test
import kotlin.test.assertEquals

class FleetCodeClassificationJetEnryModelHolderTest {
  @Test
  fun `serves a code classification pipeline over JetEnry features`() {
    val pipeline = FleetCodeClassificationJetEnryModelHolder.getStream().use { ModelPipelineLoader.loadBlocking(it) }.predictingClasses()
    val classes = listOf("ls -la", "please explain how to list files", "x = 1").map { text ->
      pipeline.predict(listOf(INPUT_STRING with text)).probabilities.maxBy { it.value }.key
    }
    assertEquals(listOf("shell", "text", "code"), classes)
  }
}
