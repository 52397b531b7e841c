package com.jetbrains.ml.building.blocks.model.catboost

/**
 * Writes a numerical feature as a float and records whether it is undefined.
 */
internal class FeatureMapperNumericalToFloatCreateColumnsFromNumberClosure(
    private val value: Number?,
    private val owner: FeatureMapper.NumericalToFloat
) : (MutableMap<String, Float>) -> Unit {
    override fun invoke(ofNumerical: MutableMap<String, Float>) {
        // Large Long or Double values lose precision in toFloat.
        value?.let { value ->
            ofNumerical[owner.jsonFieldName] = value.toFloat()
        }
        // Runs for every value, including null, after the column write.
        with(owner) { ofNumerical.handleNull(value) }
    }
}
