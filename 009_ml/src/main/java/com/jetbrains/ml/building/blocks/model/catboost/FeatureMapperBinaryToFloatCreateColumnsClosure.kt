package com.jetbrains.ml.building.blocks.model.catboost

/**
 * Maps a binary feature value to its float column and records whether it is undefined.
 */
internal class FeatureMapperBinaryToFloatCreateColumnsClosure(
    private val value: String?,
    private val owner: FeatureMapper.BinaryToFloat
) : (MutableMap<String, Float>) -> Unit {
    override fun invoke(ofNumerical: MutableMap<String, Float>) {
        value?.let { value ->
            val valueAsFloat = when (value) {
                owner.firstValueString -> owner.firstValueAsFloat
                owner.secondValueString -> owner.secondValueAsFloat
                else -> owner.otherFloat
            }
            ofNumerical[owner.jsonFieldName] = valueAsFloat
        }
        // Called even for null, so the undefined marker is handled whether or not a column was
        // written.
        with(owner) { ofNumerical.handleNull(value) }
    }
}
