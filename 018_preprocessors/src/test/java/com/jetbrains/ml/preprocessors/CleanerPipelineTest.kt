/*
 * Runs a four-row batch with a nullable boolean and an int through a pipeline loaded from a zip
 * resource and checks the logits. The second test compiles a Java factory at run time, packs it
 * into an in-memory jar and rewrites the zip's preprocessing metadata to name either that factory
 * or MissingValuesCleanerFactory, with the jar attached. Both rewrites must give the same logits
 * as the unmodified zip. Only the zip bytes differ between runs, so predictRows takes them as a
 * parameter.
 */
package com.jetbrains.ml.preprocessors

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.preprocessor.FeaturePreprocessorFactory
import com.jetbrains.ml.tools.model.catboost.prediction.CatBoostRegressionResult
import com.jetbrains.ml.tools.model.pipeline.ModelPipelineLoader
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The pipeline of the manual run in 019's ModelPipelineKt.kt: a cleaner of a nullable boolean foo
 * and an int bar in front of a regressor.
 */
class CleanerPipelineTest {
  private val zip = javaClass.getResource("/test-pipeline.zip")!!.readBytes()

  /**
   * Builds a new pipeline from the given bytes on each call, so the original and rewritten
   * archives are loaded independently.
   */
  private fun predictRows(zip: ByteArray): List<Double> {
    val pipeline = ModelPipelineLoader.loadBlocking(zip.inputStream()).predicting<CatBoostRegressionResult>()
    val foo = FeatureDeclaration.boolean("foo").nullable()
    val bar = FeatureDeclaration.int("bar")
    val dataset = listOf(
      listOf(foo with null, bar with 1),
      listOf(foo with true, bar with 2),
      listOf(foo with false, bar with 2),
      listOf(foo with null, bar with 3),
    )
    // No context features: foo and bar are given per row, and one logit comes back per row, in row
    // order.
    return pipeline.predictBatch(emptyList(), dataset).map { it.logit }
  }

  @Test
  fun `cleaner pipeline predicts the rows of the manual run`() {
    // Rows with foo null, true, false and null give 10, 101, 100 and 1110.
    assertEquals(listOf(10.0, 101.0, 100.0, 1110.0), predictRows(zip))
  }

  @Test
  fun `factory is read from the jar in the zip unless the class path has it`() {
    val sources = Files.createTempDirectory("factory")
    val source = sources.resolve("Factory.java")
    // The class is in the default package, so its binary name is plain "Factory", as the loop
    // below names it.
    Files.writeString(source, """
      public class Factory implements ${FeaturePreprocessorFactory::class.java.name} {
        public ${FeaturePreprocessorFactory::class.java.`package`.name}.FeaturePreprocessor createFeaturePreprocessor(byte[] payload) {
          return new ${MissingValuesCleanerFactory::class.java.name}().createFeaturePreprocessor(payload);
        }
      }""")
    // Joins the code-source locations of the interface and of the cleaner factory, so that javac
    // can resolve both types named in the source.
    val classPath = listOf(FeaturePreprocessorFactory::class.java, MissingValuesCleanerFactory::class.java)
      .joinToString(File.pathSeparator) { Paths.get(it.protectionDomain.codeSource.location.toURI()).toString() }
    // run returns 0 on success; the null streams make javac use the standard input, output and
    // error streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, source.toString()))
    val jar = ByteArrayOutputStream().also { bytes ->
      JarOutputStream(bytes).use {
        it.putNextEntry(JarEntry("Factory.class"))
        it.write(Files.readAllBytes(sources.resolve("Factory.class")))
        // Not a class: loading it would fail, so the class path's factory must be found first.
        it.putNextEntry(JarEntry(MissingValuesCleanerFactory::class.java.name.replace('.', '/') + ".class"))
        // A single zero byte under the cleaner factory's class-file path.
        it.write(byteArrayOf(0))
      }
    }.toByteArray()
    // "Factory" is found only in the jar; the cleaner factory's name is also on the test class
    // path.
    for (factory in listOf("Factory", MissingValuesCleanerFactory::class.java.name)) {
      assertEquals(listOf(10.0, 101.0, 100.0, 1110.0), predictRows(withJar(factory, jar)))
    }
  }

  /**
   * Copies each entry of the resource zip unchanged, except preprocessing/metadata.json, which is
   * replaced, and then appends the jar as preprocessing/factory.jar.
   */
  private fun withJar(factory: String, jar: ByteArray): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { out ->
      ZipInputStream(zip.inputStream()).use { input ->
        generateSequence { input.nextEntry }.forEach { entry ->
          out.putNextEntry(ZipEntry(entry.name))
          // The replacement uses version "0", the only one PreprocessingComponent accepts. It
          // names the factory class, the payload file and the jar file, each resolved inside the
          // preprocessing directory.
          out.write(if (entry.name != "preprocessing/metadata.json") input.readBytes() else
            """{"name": "preprocessing", "version": "0", "data": {"factory": "$factory", "payload": "payload.json", "jar": "factory.jar"}}""".toByteArray())
        }
      }
      // The entry goes last, but VFSNode.fromZipInputStream groups entries by path, so the order
      // does not matter.
      out.putNextEntry(ZipEntry("preprocessing/factory.jar"))
      out.write(jar)
    }
  }.toByteArray()
}
