/*
 * Maps each primitive value type to a function that wraps a value and its declaration in the
 * matching holder feature. PrimitiveFeatureDeclaration.with and PrimitiveFeature.withName both
 * call create, so a renamed feature is rebuilt through the same factory.
 */
package com.jetbrains.ml.api.feature

fun interface PrimitiveFeatureFactory<T : Any> {
    /**
     * StringFeatureHolder stores the given declaration as its signature.
     */
    fun create(value: T, declaration: FeatureDeclaration<T>): Feature
    companion object {
        val string = PrimitiveFeatureFactory<String> { value, declaration -> StringFeatureHolder(value, declaration) }
        val boolean = PrimitiveFeatureFactory<Boolean> { value, declaration -> BooleanFeatureHolder(value, declaration) }
        /**
         * int builds an Int32 holder and long builds an Int64 holder.
         */
        val int = PrimitiveFeatureFactory<Int> { value, declaration -> Int32FeatureHolder(value, declaration) }
        val long = PrimitiveFeatureFactory<Long> { value, declaration -> Int64FeatureHolder(value, declaration) }
        val float = PrimitiveFeatureFactory<Float> { value, declaration -> FloatFeatureHolder(value, declaration) }
        val double = PrimitiveFeatureFactory<Double> { value, declaration -> DoubleFeatureHolder(value, declaration) }
        /**
         * Embedding factories take primitive arrays: LongArray for Int64 and IntArray for Int32.
         */
        val longEmbedding = PrimitiveFeatureFactory<LongArray> { value, declaration
            -> Int64EmbeddingFeatureHolder(value, declaration) }
        val intEmbedding = PrimitiveFeatureFactory<IntArray> { value, declaration
            -> Int32EmbeddingFeatureHolder(value, declaration) }
        val doubleEmbedding = PrimitiveFeatureFactory<DoubleArray> { value, declaration
            -> DoubleEmbeddingFeatureHolder(value, declaration) }
        val floatEmbedding = PrimitiveFeatureFactory<FloatArray> { value, declaration
            -> FloatEmbeddingFeatureHolder(value, declaration) }
    }
}
