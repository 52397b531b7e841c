package com.jetbrains.ml.building.blocks.model.catboost

/**
 * Writes a boolean feature as 1 or 0 and records whether it is undefined.
 */
internal class FeatureMapperNumericalToFloatCreateColumnsFromBooleanClosure(
    private val value: Boolean?,
    private val owner: FeatureMapper.NumericalToFloat
) : (MutableMap<String, Float>) -> Unit {
    override fun invoke(ofNumerical: MutableMap<String, Float>) {
        // True becomes 1f and false 0f; null leaves the column unset.
        value?.let { value ->
            ofNumerical[owner.jsonFieldName] = if (value) 1f else 0f
        }
        // Runs for every value, including null, after the column write.
        with(owner) { ofNumerical.handleNull(value) }
    }
}
