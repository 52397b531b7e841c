/*
 * Turns typed features into dataset columns for a model. At construction, each serialized name in
 * rawMappers is deserialized and matched by unit name and feature name to a runtime unit and
 * declaration. That mapper is then bound to the matched declaration. compileRow looks up the bound
 * mapper for every feature, applies it to the value, and concatenates the numerical, categorical
 * and text parts. knownFeatures reports the unit/declaration pairs that have mappers.
 */
package com.jetbrains.ml.building.blocks.model.catboost

import com.jetbrains.ml.building.blocks.model.FeatureNameSerialization
import com.jetbrains.ml.building.blocks.model.classical.ColumnsCompiler
import com.jetbrains.ml.building.blocks.model.classical.DatasetColumns
import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.Feature
import com.jetbrains.ml.features.api.feature.FeatureDeclaration

class ColumnsCompilerOfFeatureMappers(
    private val rawMappers: Map<String, FeatureMapper>,
    private val runtimeDeclarations: Map<MLUnit<*>, List<FeatureDeclaration<*>>>,
    private val serialization: FeatureNameSerialization
) : ColumnsCompiler {
    private val mappers: Map<Pair<MLUnit<*>, FeatureDeclaration<*>>, (Any?) -> DatasetColumns>

    init {
        // (unit name, feature name) -> runtime unit and declaration
        val rawToRuntime = runtimeDeclarations.flatMap { (unit, declarations) ->
            declarations.map { unit to it }
        }.associateBy { it.first.name to it.second.name }
        // Construction throws if a serialized name has no matching runtime declaration; if two
        // runtime declarations share unit and feature names, associateBy keeps the last.
        mappers = rawMappers.entries.associate { (serializedFeatureName, mapper) ->
            val raw = serialization.deserialize(serializedFeatureName)
            val (unit, featureDeclaration) = rawToRuntime[raw]
                ?: throw IllegalArgumentException("Feature $raw has not been passed to model loader")
            val transformer = mapper.withFeatureDeclaration(featureDeclaration)
            (unit to featureDeclaration) to { value: Any? -> transformer(value) }
        }
    }

    override fun compileRows(contextFeatures: Map<MLUnit<*>, List<Feature>>, itemsFeatures: List<Map<MLUnit<*>, List<Feature>>>): List<DatasetColumns> {
        // Context features are merged into each item's map, and on a shared unit key the item's
        // list replaces the context's.
        return itemsFeatures.map { compileRow(contextFeatures + it) }
    }

    override fun compileRow(
        features: Map<MLUnit<*>, List<Feature>>
    ): DatasetColumns {
        val pairs = features.flatMap { (unit, features) -> features.map { unit to it } }
        // Parts are appended in map and list iteration order, so that order fixes the column
        // layout; an empty input yields DatasetColumns().
        val acc = pairs.map { (unit, feature) ->
            val mapper = mappers[unit to feature.declaration]
                ?: throw IllegalArgumentException("Feature ${feature.declaration} of $unit hasn't been passed initially")
            mapper(feature.value)
        }.reduceOrNull { acc, datasetColumns ->
            DatasetColumns(
                acc.numerical + datasetColumns.numerical,
                acc.categorical + datasetColumns.categorical,
                acc.text + datasetColumns.text
            )
        } ?: DatasetColumns()
        return acc
    }

    /**
     * Each unit maps to the set of declarations that have a bound mapper.
     */
    override val knownFeatures: Map<MLUnit<*>, Set<FeatureDeclaration<*>>> = mappers.keys.groupBy(keySelector = { it.first }, valueTransform = { it.second }).mapValues { it.value.toSet() }
}
