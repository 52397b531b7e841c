/*
 * Wires the shared model-format interface to readers in this package. Each read runs a reader
 * object inside coroutineScope, which returns only after every child coroutine the reader starts
 * has finished. The format passes itself to ColumnsCompilerReader, so its serialization setting
 * goes along with it. readJson reads a whole file through the reader and decodes it with the
 * default Json.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import com.jetbrains.ml.building.blocks.model.FeatureNameSerialization
import com.jetbrains.ml.building.blocks.model.classical.ColumnsCompiler
import com.jetbrains.ml.building.blocks.model.classical.DecisionFunction
import com.jetbrains.ml.building.blocks.model.classical.MLModelDistributionFormat
import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.nio.file.Path

/**
 * T is reified, so the caller picks the target type. A missing file fails from readFile, and
 * malformed JSON fails from Json.decodeFromString.
 */
private suspend inline fun <reified T : Any> ModelDistributionReader.readJson(relativePath: Path) = coroutineScope {
    val allNamesText = readFile(relativePath)

    Json.decodeFromString<T>(allNamesText)
}

class DistributionFormat(
    internal val serialization: FeatureNameSerialization = FeatureNameSerialization.DEFAULT
) : MLModelDistributionFormat {

    override suspend fun readColumnsCompiler(
        features: Map<MLUnit<*>, List<FeatureDeclaration<*>>>,
        reader: ModelDistributionReader,
    ): ColumnsCompiler = coroutineScope(ColumnsCompilerReader(features, this, reader))

    override suspend fun readUntypedDecisionFunction(
        reader: ModelDistributionReader,
    ): DecisionFunction<*> = coroutineScope(UntypedDecisionFunctionReader(reader))
}
