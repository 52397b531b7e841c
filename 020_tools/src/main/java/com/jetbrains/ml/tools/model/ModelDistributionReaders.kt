package com.jetbrains.ml.tools.model

import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

abstract class ModelDistributionReaders {
  class FromDirectory(private val rootPath: Path) : ModelDistributionReader {
    override fun openStream(relativePath: Path): InputStream {
      // The caller owns the returned stream and must close it.
      return Files.newInputStream(rootPath.resolve(relativePath))
    }
  }

  class FromJavaResources(private val holder: Class<*>, private val root: Path) : ModelDistributionReader {
    override fun openStream(relativePath: Path): InputStream {
      // The resource name is the resolved path's string form with '/' separators. A missing
      // resource throws FileNotFoundException instead of returning null.
      return holder.classLoader.getResourceAsStream(root.resolve(relativePath).invariantSeparatorsPathString)
        ?: throw FileNotFoundException("File stream not found: ${root.resolve(relativePath)}. Resources holder: ${holder.name}")
    }
  }
}
