/*
 * Models typed features as a sealed hierarchy in which each concrete kind adds a typed value
 * accessor and a nested Holder class that stores that value with a name and optional FUS metadata.
 * Each Holder fixes its FeatureValueType, and embedding holders build that type from the array
 * length. Signature and declaration are rebuilt from name, type and metadata on every read. The
 * as*Feature accessors cast to one kind and throw IllegalArgumentException on a mismatch. withName
 * builds a new Holder with the same value and metadata.
 */
package com.jetbrains.ml.api.feature

import com.jetbrains.ml.api.logs.FusMetadata

/**
 * A named feature of a specific [type].
 * Contains [signature] to identify and verify a feature.
 */
sealed interface Feature {
    /**
     * The name is typed as kotlin.String because the nested Feature.String interface shadows the
     * standard type inside this scope, and the other members do the same.
     */
    val name: kotlin.String

    val type: FeatureValueType

    /**
     * Nullable metadata passes unchanged into the copy that each withName builds.
     */
    val fusMetadata: FusMetadata?

    val signature: FeatureSignature
        get() = FeatureSignature(name, type, fusMetadata)

    /**
     * The value this feature holds; null when it holds none.
     */
    val value: Any?

    /**
     * The declaration of a feature with this name, type and metadata.
     */
    val declaration: FeatureDeclaration<*>
        get() = FeatureDeclaration.of(signature)

    /**
     * Create a copy of this feature with a different name.
     */
    fun withName(newName: kotlin.String): Feature

    /**
     * The safe cast yields null on a mismatch, and the elvis turns that into an exception that
     * includes the feature's toString.
     */
    val asStringFeature: String
        get() = this as? String ?: throw IllegalArgumentException("Feature $this is not a string feature")

    /**
     * Float and Double features both extend Floating, so either passes this cast, while
     * asFloatFeature and asDoubleFeature each accept only their own kind.
     */
    val asFloatingFeature: Floating
        get() = this as? Floating ?: throw IllegalArgumentException("Feature $this is not a floating feature")

    val asFloatFeature: Float
        get() = this as? Float ?: throw IllegalArgumentException("Feature $this is not a float feature")

    val asDoubleFeature: Double
        get() = this as? Double ?: throw IllegalArgumentException("Feature $this is not a double feature")

    /**
     * There is no widening between integer kinds, so calling this on an Int64 feature throws even
     * though both are Integer features.
     */
    val asInt32Feature: Int32
        get() = this as? Int32 ?: throw IllegalArgumentException("Feature $this is not an integer feature")

    val asInt64Feature: Int64
        get() = this as? Int64 ?: throw IllegalArgumentException("Feature $this is not an integer feature")

    /**
     * Feature with a single floating-point value.
     */
    sealed interface Floating : Feature {
        /**
         * The floating-point value encoded as a string.
         */
        val floatingAsString: kotlin.String
    }

    /**
     * Feature with a single integer value.
     */
    sealed interface Integer : Feature {

        /**
         * The integer value encoded as a string.
         */
        val integerAsString: kotlin.String
    }

    /**
     * Int32 is a plain interface rather than a sealed one, so implementations besides Holder may
     * exist outside this file.
     */
    interface Int32 : Integer {

        val int32Value: Int

        class Holder(override val int32Value: Int, override val name: kotlin.String, override val fusMetadata: FusMetadata?) : ComparableFeature(), Feature.Int32 {
            /**
             * The type is fixed per Holder class and does not depend on the stored value.
             */
            override val type: FeatureValueType = PrimitiveType.Int32
            /**
             * The value is boxed to Any? on each read instead of being stored.
             */
            override val value: Any?
                get() = int32Value
            /**
             * For example, an int32Value of -5 encodes as "-5".
             */
            override val integerAsString: kotlin.String
                get() = int32Value.toString()

            override fun withName(newName: kotlin.String): Feature = Holder(int32Value, newName, fusMetadata)
        }
    }

    interface Int64 : Integer {
        val int64Value: Long

        /**
         * Mirrors Int32.Holder, but it stores a Long and reports PrimitiveType.Int64.
         */
        class Holder(override val int64Value: Long, override val name: kotlin.String, override val fusMetadata: FusMetadata?) : ComparableFeature(), Feature.Int64 {
            override val type: FeatureValueType = PrimitiveType.Int64
            override val value: Any?
                get() = int64Value
            override val integerAsString: kotlin.String
                get() = int64Value.toString()

            override fun withName(newName: kotlin.String): Feature = Holder(int64Value, newName, fusMetadata)
        }
    }

    interface Float : Floating {
        val floatValue: kotlin.Float

        class Holder(override val floatValue: kotlin.Float, override val name: kotlin.String, override val fusMetadata: FusMetadata?) : ComparableFeature(), Feature.Float {
            override val type: FeatureValueType = PrimitiveType.Float
            override val value: Any?
                get() = floatValue

            /**
             * This uses Kotlin's Float.toString, so 1.0f becomes "1.0".
             */
            override val floatingAsString: kotlin.String
                get() = floatValue.toString()

            override fun withName(newName: kotlin.String): Feature = Holder(floatValue, newName, fusMetadata)
        }
    }

    /**
     * Feature with an embedding of fixed [length].
     */
    sealed interface Embedding : Feature {
        val length: Int
    }

    /**
     * Embedding with floating-point values.
     */
    sealed interface FloatingEmbedding : Embedding {

        /**
         * String representation of the floating point values.
         */
        val floatsAsStrings: List<kotlin.String>
    }

    /**
     * Embedding with integer values.
     */
    sealed interface IntegerEmbedding : Embedding {

        /**
         * String representation of the integer values.
         */
        val integersAsStrings: List<kotlin.String>
    }

    interface FloatEmbedding : FloatingEmbedding {
        val floatArray: FloatArray

        class Holder(override val floatArray: FloatArray, override val name: kotlin.String, override val fusMetadata: FusMetadata?) : ComparableFeature(), Feature.FloatEmbedding {
            /**
             * The length is captured once from the array size. A 3-element array gives length 3
             * and type EmbeddingFloat(3).
             */
            override val length: Int = floatArray.size
            override val type: FeatureValueType = PrimitiveType.EmbeddingFloat(length)

            /**
             * The copy keeps the same array reference, so any later change to the array's elements
             * shows up in both features.
             */
            override fun withName(newName: kotlin.String): Feature = Holder(floatArray, newName, fusMetadata)

            /**
             * This maps the array on every access, so each read allocates a new list of the same
             * length.
             */
            override val floatsAsStrings: List<kotlin.String>
                get() = floatArray.map { it.toString() }

            /**
             * This returns the stored array itself, so callers see and can change the holder's
             * data.
             */
            override val value: Any?
                get() = floatArray
        }
    }

    interface DoubleEmbedding : FloatingEmbedding {
        val doubleArray: DoubleArray

        class Holder(override val doubleArray: DoubleArray, override val name: kotlin.String, override val fusMetadata: FusMetadata?) : ComparableFeature(), Feature.DoubleEmbedding {
            /**
             * As in the float case, the size at construction sets both length and the
             * EmbeddingDouble type.
             */
            override val length: Int = doubleArray.size
            override val type: FeatureValueType = PrimitiveType.EmbeddingDouble(length)

            override fun withName(newName: kotlin.String): Feature = Holder(doubleArray, newName, fusMetadata)

            /**
             * Doubles still go through floatsAsStrings because DoubleEmbedding is a
             * FloatingEmbedding.
             */
            override val floatsAsStrings: List<kotlin.String>
                get() = doubleArray.map { it.toString() }

            override val value: Any?
                get() = doubleArray
        }
    }

    interface Int32Embedding : IntegerEmbedding {
        val int32Array: IntArray

        class Holder(override val int32Array: IntArray, override val name: kotlin.String, override val fusMetadata: FusMetadata?) : ComparableFeature(), Feature.Int32Embedding {
            /**
             * An empty IntArray gives length 0 and EmbeddingInt32(0). Nothing here rejects an
             * empty array.
             */
            override val length: Int = int32Array.size
            override val type: FeatureValueType = PrimitiveType.EmbeddingInt32(length)

            override fun withName(newName: kotlin.String): Feature = Holder(int32Array, newName, fusMetadata)

            override val integersAsStrings: List<kotlin.String>
                get() = int32Array.map { it.toString() }

            override val value: Any?
                get() = int32Array
        }
    }

    interface Int64Embedding : IntegerEmbedding {
        val int64Array: LongArray

        class Holder(override val int64Array: LongArray, override val name: kotlin.String, override val fusMetadata: FusMetadata?) : ComparableFeature(), Feature.Int64Embedding {
            /**
             * The length and the EmbeddingInt64 type come from the LongArray size at construction.
             */
            override val length: Int = int64Array.size
            override val type: FeatureValueType = PrimitiveType.EmbeddingInt64(length)

            override fun withName(newName: kotlin.String): Feature = Holder(int64Array, newName, fusMetadata)

            override val integersAsStrings: List<kotlin.String>
                get() = int64Array.map { it.toString() }

            override val value: Any?
                get() = int64Array
        }
    }

    interface Boolean : Feature {
        val booleanValue: kotlin.Boolean

        class Holder(override val booleanValue: kotlin.Boolean, override val name: kotlin.String, override val fusMetadata: FusMetadata?) : ComparableFeature(), Feature.Boolean {
            /**
             * The value is stored once at construction, unlike the getter used by the numeric
             * holders. Because booleanValue is a val, both forms read the same.
             */
            override val value: Any? = booleanValue
            override val type: FeatureValueType = PrimitiveType.Boolean

            override fun withName(newName: kotlin.String): Feature = Holder(booleanValue, newName, fusMetadata)
        }
    }

    interface String : Feature {
        val stringValue: kotlin.String

        class Holder(override val stringValue: kotlin.String, override val name: kotlin.String, override val fusMetadata: FusMetadata?) : ComparableFeature(), Feature.String {
            override val type: FeatureValueType = PrimitiveType.String
            /**
             * The value is set to the same string as stringValue at construction.
             */
            override val value: Any? = stringValue

            override fun withName(newName: kotlin.String): Feature = Holder(stringValue, newName, fusMetadata)
        }
    }

    /**
     * Feature with a single double value.
     */
    interface Double : Floating {
        val doubleValue: kotlin.Double

        class Holder(override val doubleValue: kotlin.Double, override val name: kotlin.String, override val fusMetadata: FusMetadata?) : ComparableFeature(), Feature.Double {
            override val type: FeatureValueType = PrimitiveType.Double
            override val value: Any? = doubleValue

            /**
             * Kotlin's Double.toString turns 0.5 into "0.5".
             */
            override val floatingAsString: kotlin.String
                get() = doubleValue.toString()

            override fun withName(newName: kotlin.String): Feature = Holder(doubleValue, newName, fusMetadata)
        }
    }

    /**
     * Feature without a value.
     */
    class Null(override val name: kotlin.String, override val fusMetadata: FusMetadata?) : ComparableFeature(), Feature {
        /**
         * The constructor sets value to null, and the private setter means only this class could
         * change it.
         */
        override var value: Any? = null
            private set

        /**
         * A Null feature still carries a concrete type, so its signature and declaration can be
         * built like any other feature's.
         */
        override val type: FeatureValueType = PrimitiveType.Null

        /**
         * Only the name and metadata are carried over, since there is no value to copy.
         */
        override fun withName(newName: kotlin.String): Feature = Null(newName, fusMetadata)
    }
}
