/*
 * Used for Enum features; gives the constant name and keeps null.
 */
package com.jetbrains.ml.building.blocks.model.catboost

internal object FeatureMapperSerializeEnum : (Any?) -> String? {
    override fun invoke(value: Any?) = (value as Enum<*>?)?.name
}
