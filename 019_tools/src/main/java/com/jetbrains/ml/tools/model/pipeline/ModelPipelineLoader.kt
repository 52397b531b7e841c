/*
 * Reads a zipped ML model dump into a ModelPipeline. The zip is unpacked into a tree, and its
 * manifest.json must give version "0". The base_model, optional preprocessing and info directories
 * then go to Components loaders along with the given executor. The returned future completes once
 * every component future has completed, and it combines their results. Failures are returned as a
 * future failed with ModelLoadingException rather than thrown, and the blocking variants pass a
 * same-thread executor and join.
 */
package com.jetbrains.ml.tools.model.pipeline

import com.jetbrains.ml.tools.model.MLModel
import java.io.BufferedInputStream
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.zip.ZipInputStream
import kotlin.io.path.inputStream
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ModelPipelineLoader {
  /**
   * Loads the ML model from a path.
   */
  fun load(path: Path, executor: ExecutorService): CompletableFuture<ModelPipeline<MLModel<Any>, Any>> = try {
    path.inputStream().use { inputStream ->
      load(inputStream, executor)
    }
  }
  catch (ex: ModelLoadingException) {
    CompletableFuture.failedFuture(ModelLoadingException("Could not load ML model from $path", ex.cause))
  }
  catch (ex: Throwable) {
    CompletableFuture.failedFuture(ModelLoadingException("Could not load ML model from $path", ex))
  }

  /**
   * join rethrows a failed load wrapped in a CompletionException.
   */
  fun loadBlocking(inputStream: InputStream): ModelPipeline<MLModel<Any>, Any> = load(inputStream, ThisThreadExecutorService()).join()
  fun loadBlockingOrNull(inputStream: InputStream): ModelPipeline<MLModel<Any>, Any>? =
    load(inputStream, ThisThreadExecutorService()).handle({ result, exception -> if (exception != null) null else result!! }).join()

  fun loadBlocking(path: Path): ModelPipeline<MLModel<Any>, Any> = load(path, ThisThreadExecutorService()).join()
  fun loadBlockingOrNull(path: Path): ModelPipeline<MLModel<Any>, Any>? =
    load(path, ThisThreadExecutorService()).handle({ result, exception -> if (exception != null) null else result!! }).join()

  /**
   * Loads the ML model from an open [InputStream].
   */
  fun load(inputStream: InputStream, executor: ExecutorService): CompletableFuture<ModelPipeline<MLModel<Any>, Any>> = try {
    ZipInputStream(inputStream.buffered()).use { stream ->
      val zip = VFSNode.fromZipInputStream(stream)

      val manifest = zip.getFile("manifest.json").asJson.jsonObject

      val version = manifest.getValue("version").jsonPrimitive.content
      // Any version other than "0" throws IllegalArgumentException, which the catch below turns
      // into a failed future.
      require(isPipelineVersionSupported(version)) { "ML dump version is not supported: $version" }

      val baseModel = Components.loadModel(executor, zip.getDirectory("base_model"))
      // Without a preprocessing directory this future is null, and the pipeline is built with a
      // null preprocessor.
      val preprocessing = zip.getDirectoryOrNull("preprocessing")?.let { Components.loadPreprocessor(executor, it) }
      val info = Components.loadInfo(executor, zip.getDirectory("info"))

      // allOf waits for the two or three non-null component futures, so the join calls below find
      // them already complete and do not block.
      listOfNotNull(baseModel, info, preprocessing).toTypedArray().let { CompletableFuture.allOf(*it) }.thenApply {
        ModelPipeline(preprocessing?.join(), baseModel.join(), info.join())
      }
    }
  }
  catch (ex: Throwable) {
    CompletableFuture.failedFuture(ModelLoadingException("Could not load ML model", ex))
  }

  private fun isPipelineVersionSupported(version: String): Boolean = version == "0"
}
