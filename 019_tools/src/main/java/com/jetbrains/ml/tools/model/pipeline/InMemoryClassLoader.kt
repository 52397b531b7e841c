/*
 * At construction, reads every `.class` entry of an in-memory jar into a map from class name to
 * bytecode, then defines classes from that map when the parent loader cannot supply them.
 */
package com.jetbrains.ml.tools.model.pipeline

import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.ByteArrayInputStream
import java.util.jar.JarEntry
import java.util.jar.JarInputStream

internal class InMemoryClassLoader(jarBytes: ByteArray, parent: ClassLoader) : ClassLoader(parent) {
  private val classes = mutableMapOf<String, ByteArray>()

  init {
    JarInputStream(ByteArrayInputStream(jarBytes)).use { jarStream ->
      var entry: JarEntry? = jarStream.nextJarEntry
      while (entry != null) {
        if (entry.name.endsWith(".class")) {
          // Turns the entry path into a binary class name, e.g. "com/a/B.class" becomes "com.a.B".
          val className = entry.name
            .removeSuffix(".class")
            .replace('/', '.')
          // Reads the current entry to its end. A repeated name overwrites the earlier bytes.
          classes[className] = jarStream.readBytes()
        }
        entry = jarStream.nextJarEntry
      }
    }
    KotlinLogging.logger {}.debug { "InMemoryClassLoader loaded: ${classes.keys}" }
  }

  override fun findClass(name: String): Class<*> {
    // The error lists every loaded name, which helps spot a naming mismatch.
    val bytes = classes[name] ?: throw ClassNotFoundException("""
        Feature preprocessor not found: $name
        Available classes: ${classes.keys}
      """.trimIndent())
    return defineClass(name, bytes, 0, bytes.size)
  }
}
