package com.jetbrains.ml.building.blocks.model.catboost

import java.nio.file.Path
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Decodes the whole file text as T; malformed JSON or a shape mismatch throws from
 * decodeFromString.
 */
private suspend inline fun <reified T : Any> ModelDistributionReader.readJson(relativePath: Path) = coroutineScope {
    val allNamesText = readFile(relativePath)

    Json.decodeFromString<T>(allNamesText)
}
