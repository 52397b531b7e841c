/*
 * Declares a suspendable contract for reading a model's decision function and optional columns
 * compiler through a ModelDistributionReader, plus two inline helpers. readDecisionFunction calls
 * readUntypedDecisionFunction and narrows the result to the reified type. readJson decodes the
 * text returned by readFile for a path as JSON into the reified type inside a coroutine scope.
 */
package com.jetbrains.ml.tools.suspendable.model.catboost

import com.jetbrains.ml.tools.model.DecisionFunction
import com.jetbrains.ml.tools.model.ModelDistributionReader
import com.jetbrains.ml.tools.model.catboost.ColumnsCompiler

import java.nio.file.Path

import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString

interface MLModelDistributionFormat {
  suspend fun readUntypedDecisionFunction(reader: ModelDistributionReader): DecisionFunction<*>
  suspend fun readColumnsCompiler(reader: ModelDistributionReader): ColumnsCompiler?

  companion object {
    suspend inline fun <reified T : DecisionFunction<*>> MLModelDistributionFormat.readDecisionFunction(
      reader: ModelDistributionReader
    ): T {
      val result = readUntypedDecisionFunction(reader)
      // The runtime type check works only because the function is inline with a reified T; on a
      // mismatch the message names the expected class and the found instance.
      if (result is T) {
        return result
      } else {
        throw IllegalArgumentException("Expected a ${T::class.java}, but $result was found")
      }
    }
  }
}

internal suspend inline fun <reified T> ModelDistributionReader.readJson(path: Path): T =
  coroutineScope {
    Json.decodeFromString(readFile(path))
  }
