/*
 * Builds a model pipeline from a zip archive. The archive becomes an in-memory node tree and its
 * manifest version is checked. Loading of the base model, the info and the optional preprocessing
 * is then started through the given executor. The returned future finishes once all of these
 * complete.
 */
package com.jetbrains.ml.tools.model.pipeline

import com.jetbrains.ml.tools.model.MLModel
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.zip.ZipInputStream
import kotlin.io.path.inputStream

object ModelPipelineLoader {
  fun load(path: Path, executorService: ExecutorService): CompletableFuture<ModelPipeline<MLModel<Any>, Any>> {
    // The file stream is closed as soon as the inner load returns its future.
    return path.inputStream().use { stream ->
      load(stream, executorService)
    }
  }

  fun loadBlocking(inputStream: InputStream): ModelPipeline<MLModel<Any>, Any> {
    // The blocking variants run the work on the calling thread and then `join`, which rethrows any
    // load failure as CompletionException.
    return load(inputStream, ThisThreadExecutorService()).join()
  }

  fun loadBlocking(path: Path): ModelPipeline<MLModel<Any>, Any> {
    return load(path, ThisThreadExecutorService()).join()
  }

  fun load(inputStream: InputStream, executor: ExecutorService): CompletableFuture<ModelPipeline<MLModel<Any>, Any>> {
    ZipInputStream(inputStream.buffered()).use { zip ->
      val root = VFSNode.fromZipInputStream(zip)

      val manifest = root.getFile("manifest.json").asJson.jsonObject
      // `getValue` throws NoSuchElementException when the manifest has no "version" key.
      val version = manifest.getValue("version").jsonPrimitive.content
      require(isPipelineVersionSupported(version)) { "ML dump version is not supported: $version" }

      val baseModel = Components.loadModel(executor, root.getDirectory("base_model"))
      // A missing "preprocessing" directory leaves this null, so the pipeline is built without a
      // preprocessor.
      val preprocessing = root.getDirectoryOrNull("preprocessing")?.let {
        Components.loadPreprocessor(executor, it)
      }
      val info = Components.loadInfo(executor, root.getDirectory("info"))

      val jobs = buildList {
        add(baseModel)
        add(info)
        // Preprocessing is added only when it exists, so `allOf` waits on two or three futures.
        preprocessing?.let { add(it) }
      }

      // `allOf` fails if any job fails, and then the closure that builds the pipeline is skipped.
      return CompletableFuture.allOf(*jobs.toTypedArray()).thenApply(ModelPipelineLoaderLoadClosure2x2(preprocessing, baseModel, info))
    }
  }

  private fun isPipelineVersionSupported(version: String): Boolean {
    // This is an exact string match, so "0.0" or " 0" is rejected.
    return version == "0"
  }
}
