/*
 * Gives access to model files by relative path, either as whole text through suspending readFile
 * or as a stream.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import java.io.InputStream
import java.nio.file.Path

interface ModelDistributionReader {
    suspend fun readFile(relativePath: Path): String

    /**
     * Caller must close the result
     */
    fun openStream(relativePath: Path): InputStream
}
