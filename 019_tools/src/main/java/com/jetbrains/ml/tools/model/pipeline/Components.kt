package com.jetbrains.ml.tools.model.pipeline

import com.jetbrains.ml.api.feature.preprocessor.FeaturePreprocessor
import com.jetbrains.ml.api.feature.preprocessor.FeaturePreprocessorFactory
import com.jetbrains.ml.tools.model.MLModel
import com.jetbrains.ml.tools.model.catboost.CatBoostModelComponent
import com.jetbrains.ml.tools.model.pipeline.ModelPipelineComponent.Companion.loadOneOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Loads the components of a model pipeline from their directories.
 */
object Components {
  /**
   * Type arguments are erased, so this cast does no runtime check.
   */
  @Suppress("UNCHECKED_CAST")
  fun loadModel(executor: ExecutorService, directory: VFSNode.Directory): CompletableFuture<MLModel<Any>> =
    listOf(CatBoostModelComponent).loadOneOf(executor, directory) as CompletableFuture<MLModel<Any>>

  fun loadPreprocessor(executor: ExecutorService, directory: VFSNode.Directory): CompletableFuture<out FeaturePreprocessor> =
    PreprocessingComponent.load(executor, directory)

  fun loadInfo(executor: ExecutorService, directory: VFSNode.Directory): CompletableFuture<out Map<String, Any>> =
    InfoComponent.load(executor, directory)
}

/**
 * Component "preprocessing": the factory class named by "factory" builds the preprocessor from the
 * bytes of the file named by "payload". The class is looked up on the class path first, then in the
 * jar file named by "jar", when there is one.
 */
internal object PreprocessingComponent : ModelPipelineComponent<FeaturePreprocessor>() {
  override val name: String = "preprocessing"

  /**
   * Only version "0" is accepted.
   */
  override fun isVersionSupported(version: String): Boolean = version == "0"

  override fun load(executor: ExecutorService, metadata: JsonObject, componentDirectory: VFSNode.Directory): CompletableFuture<out FeaturePreprocessor> =
    CompletableFuture.supplyAsync({
      val jar = metadata["jar"]?.let { componentDirectory.getFile(it.jsonPrimitive.content).content.readBytes() }
      // Delegation is parent-first, so a class-path class shadows a class of the same name in the
      // jar.
      val classLoader = jar?.let { InMemoryClassLoader(it, javaClass.classLoader) } ?: javaClass.classLoader
      // The factory class needs an accessible no-argument constructor. A missing "factory" key
      // throws NoSuchElementException before the payload is looked up.
      val factory = classLoader.loadClass(metadata.getValue("factory").jsonPrimitive.content).getDeclaredConstructor().newInstance()
      val payload = componentDirectory.getFile(metadata.getValue("payload").jsonPrimitive.content).content.readBytes()
      (factory as FeaturePreprocessorFactory).createFeaturePreprocessor(payload)
    }, executor)
}
