/*
 * Reads model distribution files by relative path; readFile returns a whole stream as UTF-8 text
 * and closes it.
 */
package com.jetbrains.ml.tools.model

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.file.Path

interface ModelDistributionReader {
  fun openStream(relativePath: Path): InputStream
  fun readFile(relativePath: Path): String =
    openStream(relativePath).bufferedReader().use { it.readText() }
}
