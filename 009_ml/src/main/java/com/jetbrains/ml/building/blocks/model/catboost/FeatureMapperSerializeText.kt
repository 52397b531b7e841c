/*
 * Used for Text features; gives the value's toString, keeps null.
 */
package com.jetbrains.ml.building.blocks.model.catboost

internal object FeatureMapperSerializeText : (Any?) -> String? {
    override fun invoke(value: Any?) = value?.toString()
}
