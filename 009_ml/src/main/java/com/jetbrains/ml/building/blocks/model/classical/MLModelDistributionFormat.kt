package com.jetbrains.ml.building.blocks.model.classical

import com.jetbrains.ml.building.blocks.model.catboost.ModelDistributionReader
import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.FeatureDeclaration

/**
 * The two read results match the two constructor arguments of ClassifierModel.
 */
interface MLModelDistributionFormat {
    /**
     * Creates a [ColumnsCompiler] with specified list of [FeatureDeclaration]s to filter required features.
     * @param features Map that maps [MLUnit] to a [List] of corresponding [FeatureDeclaration]s for filtering required features.
     * @param reader reads model contents from plugin's resources directory with the
     * [ModelDistributionReader.getResourceAsStream] method.
     * @return [ColumnsCompiler] of a specific type described in the implementations.
     */
    suspend fun readColumnsCompiler(
        features: Map<MLUnit<*>, List<FeatureDeclaration<*>>>,
        reader: ModelDistributionReader
    ): ColumnsCompiler?

    /**
     * Creates a [DecisionFunction] object by reading it from plugin's resources directory.
     * @param reader reads model contents from plugin's resources directory with the
     * [ModelDistributionReader.getResourceAsStream] method.
     * @return object of a class that implements [DecisionFunction].
     */
    suspend fun readUntypedDecisionFunction(reader: ModelDistributionReader): DecisionFunction<*>?

    companion object {
        /**
         * Reads [DecisionFunction] of type [T] using [readUntypedDecisionFunction].
         * @throws [IllegalArgumentException] when decision function is not of requested type.
         */
        suspend inline fun <reified T : DecisionFunction<*>> MLModelDistributionFormat.readDecisionFunction(reader: ModelDistributionReader): T {
            // A null result fails the is-check below, so it surfaces as IllegalArgumentException
            // instead of being returned.
            val untypedDecisionFunction = readUntypedDecisionFunction(reader)
            // reified T makes this runtime check possible. Only the outer type is checked, because
            // P in DecisionFunction<P> is erased.
            require(untypedDecisionFunction is T) { "Expected a ${T::class.java}, but $untypedDecisionFunction was found" }
            return untypedDecisionFunction
        }
    }
}
