/*
 * Builds a columns compiler from four mapping files, as a suspend function that takes a coroutine
 * scope. Four reads run in parallel on the IO dispatcher and share only the reader. Each result is
 * then awaited and its entries wrapped in a FeatureMapper of the matching kind. The combined
 * mappers, the feature declarations and the format's serialization go to
 * ColumnsCompilerOfFeatureMappers.
 */
package com.jetbrains.ml.model.catboost

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.FeatureDeclaration
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject

// Loads all feature mapper configs concurrently and combines them into a single columns compiler.
internal class ColumnsCompilerReader(
  val features: Map<MLUnit<*>, List<FeatureDeclaration<*>>>,
  val format: DistributionFormat,
  val reader: ModelDistributionReader,
) : suspend (CoroutineScope) -> ColumnsCompilerOfFeatureMappers {
  override suspend fun invoke(scope: CoroutineScope): ColumnsCompilerOfFeatureMappers {
    // The four mapping files are resolved under this relative directory.
    val mappings = Paths.get("map_features_to_columns")
    // All four loads start here, before any await, so they overlap.
    val binaryToFloat = scope.async(
      Dispatchers.IO,
      block = BinaryToFloatMappingLoader(reader, mappings),
    )
    val categoricalToCategorical = scope.async(
      Dispatchers.IO,
      block = CategoricalToCategoricalMappingLoader(reader, mappings),
    )
    val categoricalToOnehot = scope.async(Dispatchers.IO) {
      reader.readJson<Map<String, JsonObject>>(mappings.resolve("categorical_to_onehot.json"))
    }
    val floatToFloat = scope.async(Dispatchers.IO) {
      reader.readJson<Map<String, JsonObject>>(mappings.resolve("float_to_float.json"))
    }
    // On a key repeated across files, the map on the right of `+` wins, so float_to_float entries
    // take precedence.
    val mappers =
      binaryToFloat.await().mapValues { FeatureMapper.BinaryToFloat(it.key, it.value) } +
      categoricalToCategorical.await().mapValues { FeatureMapper.StringToCategorical(it.key, it.value) } +
      categoricalToOnehot.await().mapValues { FeatureMapper.StringToOneHot(it.key, it.value) } +
      floatToFloat.await().mapValues { FeatureMapper.NumericalToFloat(it.key, it.value) }
    return ColumnsCompilerOfFeatureMappers(mappers, features, format.serialization)
  }
}
