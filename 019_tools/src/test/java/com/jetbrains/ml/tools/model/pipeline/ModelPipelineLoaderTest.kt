/*
 * Builds pipeline zips in memory from a manifest, a base_model component holding a CatBoost model
 * resource and an info component. They are loaded through ModelPipelineLoader's path, stream,
 * blocking and asynchronous entry points. Regression, classification and ranking outputs are
 * checked against the known values of the test models, along with the info map. The other tests
 * cover null and exception results for input that is not a zip, the messages for an unsupported
 * version, component or model type, and the errors for a missing or mistyped feature.
 */
package com.jetbrains.ml.tools.model.pipeline

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.tools.model.catboost.CatBoostClassifier
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostRegressionResult
import com.jetbrains.ml.tools.model.catboost.prediction.sigmoid
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.concurrent.CompletionException
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ModelPipelineLoaderTest {
  private val foo = FeatureDeclaration.double("foo")
  private val fooIsUndefined = FeatureDeclaration.boolean("foo_is_undefined")
  private val bar = FeatureDeclaration.int("bar")

  /**
   * model names both the resource file /<model>.cbm and the "model" info value. version goes into
   * the manifest, component names the base model's component, and modelType is passed as
   * model_type. The defaults give a loadable pipeline.
   */
  private fun pipelineZip(model: String, modelType: String, version: String = "0", component: String = "catboost"): ByteArray {
    // Entry names use '/' so that VFSNode nests them into base_model and info directories.
    val files = mapOf(
      "manifest.json" to """{"version": "$version"}""".toByteArray(),
      "base_model/metadata.json" to """{"name": "$component", "version": "0", "data": {"model_type": "$modelType"}}""".toByteArray(),
      "base_model/model.cbm" to javaClass.getResource("/$model.cbm")!!.readBytes(),
      "info/metadata.json" to """{"name": "info", "version": "0", "data": {}}""".toByteArray(),
      "info/info.json" to """{"model": "$model", "version": 1}""".toByteArray(),
    )
    // use closes the ZipOutputStream, which finishes the archive before toByteArray reads the
    // bytes.
    return ByteArrayOutputStream().also { bytes ->
      ZipOutputStream(bytes).use { zip -> files.forEach { (name, content) -> zip.putNextEntry(ZipEntry(name)); zip.write(content) } }
    }.toByteArray()
  }

  @Test
  fun `regressor pipeline loads by path and by stream and predicts rows`() {
    // A real file, so that the path overloads can be exercised as well as the stream ones.
    val path = Files.createTempFile("pipeline", ".zip").also { Files.write(it, pipelineZip("reg", "regressor")) }
    val executor = Executors.newSingleThreadExecutor()
    // The four loads cover blocking and asynchronous loading by path and by stream. In the last
    // one the future is joined after use has closed the stream.
    val pipelines = listOf(
      ModelPipelineLoader.loadBlocking(path),
      ModelPipelineLoader.load(path, executor).join(),
      Files.newInputStream(path).use { ModelPipelineLoader.loadBlocking(it) },
      Files.newInputStream(path).use { ModelPipelineLoader.load(it, executor) }.join(),
    )
    // Called only after every future has been joined.
    executor.shutdown()
    val rows = listOf(
      listOf(foo with 0.0, fooIsUndefined with false, bar with 1),
      listOf(foo with 1.0, fooIsUndefined with true, bar with 3),
    )
    // Every load must give the same predictions and info.
    for (pipeline in pipelines) {
      val regressor = pipeline.predicting<CatBoostRegressionResult>()
      // With no context, the rows give logits 0 and 1111.
      assertEquals(listOf(0.0, 1111.0), regressor.predictBatch(emptyList(), rows).map { it.logit })
      assertEquals(CatBoostRegressionResult.fromLogit(1111.0), regressor.predict(rows[1]))
      // info.json is read into a map, with its number 1 compared as the Int 1.
      assertEquals(mapOf("model" to "reg", "version" to 1), pipeline.info)
    }
  }

  @Test
  fun `a broken zip gives null or a loading error`() {
    // The same bad input gives null from loadBlockingOrNull, while loadBlocking throws a
    // CompletionException whose cause is a ModelLoadingException.
    assertNull(ModelPipelineLoader.loadBlockingOrNull("not a zip".byteInputStream()))
    val error = assertFailsWith<CompletionException> { ModelPipelineLoader.loadBlocking("not a zip".byteInputStream()) }
    assertIs<ModelLoadingException>(error.cause)
  }

  @Test
  fun `classifier gives class probabilities and the likeliest class`() {
    val pipeline = ModelPipelineLoader.loadBlocking(pipelineZip("clf", "classifier").inputStream())
    val probabilities = pipeline.predictingClasses().predict(listOf(foo with 1.0, bar with 11)).probabilities
    // The "clf" model gives a logit of 3.25 for "yes" on this row, so its probability is
    // sigmoid(3.25), about 0.963.
    assertEquals(3.25.sigmoid(), probabilities.getValue("yes"), 1e-9)
    assertEquals(1.0, probabilities.values.sum(), 1e-9)
    // predictClass is reached through the CatBoostClassifier cast of the base model.
    val classifier = pipeline.baseModel as CatBoostClassifier
    assertEquals("yes", classifier.predictClass(listOf(foo with 1.0, bar with 11)))
    assertEquals("no", classifier.predictClass(listOf(foo with 0.0, bar with 0)))
  }

  @Test
  fun `ranker gives regression results`() {
    // The regressor model file is loaded with model_type "ranker" and read as regression results.
    val ranker = ModelPipelineLoader.loadBlocking(pipelineZip("reg", "ranker").inputStream()).predicting<CatBoostRegressionResult>()
    val result = ranker.predict(listOf(foo with 1.0, fooIsUndefined with false, bar with 2))
    // The probability is the sigmoid of the logit 101, which is practically 1.
    assertEquals(101.0, result.logit)
    assertEquals(101.0.sigmoid(), result.probability)
  }

  @Test
  fun `wrong version, component and model type fail with their messages`() {
    // Each case changes one field of an otherwise valid zip and names the message it must produce.
    for ((zip, message) in listOf(
      pipelineZip("reg", "regressor", version = "1") to "ML dump version is not supported: 1",
      pipelineZip("reg", "regressor", component = "xgboost") to "Component 'xgboost' is not supported",
      pipelineZip("reg", "forest") to "This catboost model type is not supported: forest",
    )) {
      val error = assertFailsWith<CompletionException> { ModelPipelineLoader.loadBlocking(zip.inputStream()) }
      // The message may sit on any exception in the cause chain, so the chain is walked until a
      // null cause.
      assertTrue(generateSequence(error as Throwable) { it.cause }.any { it.message == message }, "$message in $error")
    }
  }

  @Test
  fun `categorical features reach the model and inconsistent rows are refused`() {
    // The "cat" model has a string categorical feature, color, beside foo.
    val model = ModelPipelineLoader.loadBlocking(pipelineZip("cat", "regressor").inputStream()).predicting<CatBoostRegressionResult>()
    val color = FeatureDeclaration.string("color")
    // red with foo 0 gives 101, blue with foo 1 gives 202, and green with foo 0 gives 1.
    assertEquals(listOf(101.0, 202.0, 1.0), listOf("red" to 0.0, "blue" to 1.0, "green" to 0.0).map { (c, f) ->
      model.predict(listOf(foo with f, color with c)).logit
    })
    // Leaving out color is refused, and the message lists it as missing.
    val missing = assertFailsWith<IllegalArgumentException> { model.predict(listOf(foo with 0.0)) }
    assertTrue("Missing: [color" in missing.message!!)
    // A color given as a double is reported as redundant rather than converted.
    val wrongType = assertFailsWith<IllegalArgumentException> { model.predict(listOf(foo with 0.0, FeatureDeclaration.double("color") with 1.0)) }
    assertTrue("Redundant: [color" in wrongType.message!!)
  }
}
