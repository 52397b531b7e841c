/*
 * Builds a columns compiler from five kinds of feature-to-column mapping files read from
 * map_features_to_columns. The loaders run concurrently on the IO dispatcher, and each result is
 * wrapped in its matching FeatureMapper subtype and joined into one map keyed by name.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.FeatureDeclaration

import java.nio.file.Paths

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * The loaders run as children of this scope, and an exception from any of them is rethrown by its
 * await.
 */
private suspend fun CoroutineScope.readColumnsCompiler(
    features: Map<MLUnit<*>, List<FeatureDeclaration<*>>>,
    receiver: DistributionFormat,
    reader: ModelDistributionReader
): ColumnsCompilerOfFeatureMappers {
    val path = Paths.get("map_features_to_columns")
    // All mapping files are loaded in parallel, then merged in a fixed order
    val binaryToFloat = async(Dispatchers.IO) { reader.loadBinaryToFloat(path) }
    val stringToCategorical = async(Dispatchers.IO) { reader.loadCategoricalToCategorical(path) }
    val stringToOneHot = async(Dispatchers.IO) { reader.loadCategoricalToOnehot(path) }
    val numericalToFloat = async(Dispatchers.IO) { reader.loadFloatToFloat(path) }
    val textToText = async(Dispatchers.IO) { reader.loadTextToText(path) }

    // Map plus keeps the right-hand value on a duplicate key, so a name present in both the binary
    // and text maps ends up as TextToText.
    val mappers = binaryToFloat.await().mapValues { (name, featuresMap) -> FeatureMapper.BinaryToFloat(name, featuresMap) } +
            stringToCategorical.await()
                .mapValues { (name, featuresMap) -> FeatureMapper.StringToCategorical(name, featuresMap) } +
            stringToOneHot.await().mapValues { (name, featuresMap) -> FeatureMapper.StringToOneHot(name, featuresMap) } +
            numericalToFloat.await()
                .mapValues { (name, featuresMap) -> FeatureMapper.NumericalToFloat(name, featuresMap) } +
            textToText.await().mapValues { (name, featuresMap) -> FeatureMapper.TextToText(name, featuresMap) }
    return ColumnsCompilerOfFeatureMappers(mappers, features, receiver.serialization)
}
