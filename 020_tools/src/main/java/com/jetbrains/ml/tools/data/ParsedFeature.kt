/*
 * Reads a kotlinx JSON value into a closed set of typed variants, and turns each variant back into
 * JSON or into a Feature. fromJsonElement sorts null, scalar primitives and flat arrays of numbers
 * into these variants, and rejects objects and nested structures with an exception. Numbers are
 * stored as their source text rather than converted, so writing them back to JSON reproduces the
 * same digits. An array is typed as a whole: empty becomes EmptyArray, any floating element makes
 * it FloatingArray, and otherwise it is IntegerArray.
 */
package com.jetbrains.ml.tools.data

import com.jetbrains.ml.api.feature.Feature
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull

/**
 * A feature value parsed from JSON, convertible back to JSON or to a [Feature].
 *
 * An empty array has no elements to infer a type from, so it is
 * represented separately and may act as an array of any numeric type.
 */
sealed interface ParsedFeature {
    /**
     * Numeric variants emit their stored text as an unquoted literal, and the other variants build
     * an ordinary JSON primitive, array or null.
     */
    fun toJsonElement(): JsonElement
    fun toFeature(name: kotlin.String): Feature

    /**
     * Primitive covers scalar values and Nested covers arrays, so a caller can tell the two kinds
     * apart without checking each class.
     */
    sealed interface Primitive : ParsedFeature

    // Numbers keep their original textual form
    sealed interface Number : Primitive {
        val numberString: kotlin.String
    }
    class String(val value: kotlin.String) : Primitive {
        override fun toJsonElement(): JsonElement = JsonPrimitive(value)
        override fun toFeature(name: kotlin.String): Feature = Feature.String.Holder(value, name, null)
    }
    class Integer(val asIntegerString: kotlin.String) : Number {
        override val numberString: kotlin.String get() = asIntegerString
        /**
         * The stored text is written verbatim, so "1.50" parsed earlier comes back out as 1.50
         * rather than a reformatted 1.5.
         */
        override fun toJsonElement(): JsonElement = JsonUnquotedLiteral(asIntegerString)
        override fun toFeature(name: kotlin.String): Feature = ParsedIntegerFeature(name, asIntegerString)
    }
    class Floating(val asFloatString: kotlin.String) : Number {
        override val numberString: kotlin.String get() = asFloatString
        override fun toJsonElement(): JsonElement = JsonUnquotedLiteral(asFloatString)
        override fun toFeature(name: kotlin.String): Feature = ParsedFloatingFeature(name, asFloatString)
    }
    class Boolean(val value: kotlin.Boolean) : Primitive {
        override fun toJsonElement(): JsonElement = JsonPrimitive(value)
        override fun toFeature(name: kotlin.String): Feature = Feature.Boolean.Holder(value, name, null)
    }
    /**
     * Null has no payload, so a single shared instance serves every null value.
     */
    data object Null : Primitive {
        override fun toJsonElement(): JsonElement = JsonNull
        override fun toFeature(name: kotlin.String): Feature = Feature.Null(name, null)
    }

    sealed interface Nested : ParsedFeature
    /**
     * When built by fromJsonElement this list is never empty, because an empty array becomes
     * EmptyArray instead.
     */
    class IntegerArray(val items: List<Integer>) : Nested {
        override fun toJsonElement(): JsonElement {
            return JsonArray(items.map { it.toJsonElement() })
        }

        override fun toFeature(name: kotlin.String): Feature {
            return ParsedIntegerArrayFeature(name, items)
        }
    }
    class FloatingArray(val items: List<Floating>) : Nested {
        override fun toJsonElement(): JsonElement {
            return JsonArray(items.map { it.toJsonElement() })
        }

        override fun toFeature(name: kotlin.String): Feature {
            return ParsedFloatingArrayFeature(name, items)
        }
    }
    /**
     * See [ParsedEmptyArrayFeature] for more details and context on what this is
     */
    class EmptyArray : Nested {
        /**
         * Serializes to [], which reads back as EmptyArray again.
         */
        override fun toJsonElement(): JsonElement {
            return JsonArray(emptyList())
        }

        override fun toFeature(name: kotlin.String): Feature {
            return ParsedEmptyArrayFeature(name)
        }
    }

    companion object {
        fun fromJsonElement(element: JsonElement): ParsedFeature {
            // JsonNull is itself a JsonPrimitive, so it must be matched before the primitive
            // branch; a JsonObject reaches the final error.
            return when (element) {
                is JsonNull -> Null
                is JsonArray -> {
                    // A nested array or object element fails the require with
                    // IllegalArgumentException, while a primitive that is not a number fails
                    // inside toNumericValue.
                    val numerics = element.map {
                        require(it is JsonPrimitive) { "Value $element can't be processed, as its value is not a primitive: $it" }
                        it.toNumericValue()
                    }

                    // An empty array gets its own type, since it has no element to decide
                    // between integer and floating.
                    return if (numerics.isEmpty()) {
                        EmptyArray()
                    } else if (numerics.any { it is Floating }) {
                        FloatingArray(numerics.map { Floating(it.numberString) })
                    } else {
                        IntegerArray(numerics.map { Integer(it.numberString) })
                    }
                }
                is JsonPrimitive -> element.toPrimitiveValue()
                else -> error("Unsupported field type: $element")
            }
        }

        /**
         * Each element is analyzed on its own; one float element makes the whole array floating
         */
        private fun JsonPrimitive.toNumericValue(): Number {
            // The integer checks win over the float checks, so "3" becomes Integer and "3.0"
            // becomes Floating. A number too large for Long, such as "99999999999999999999", still
            // parses as a double and so becomes Floating.
            val asFloat = floatOrNull
            val asDouble = doubleOrNull
            val asInt = content.toIntOrNull()
            val asLong = content.toLongOrNull()
            return if (asInt != null || asLong != null) {
                Integer(content)
            } else if (asFloat != null || asDouble != null) {
                Floating(content)
            } else {
                error("Json field '$this' is not a number")
            }
        }

        private fun JsonPrimitive.toPrimitiveValue(): Primitive {
            val asFloat = floatOrNull
            val asDouble = doubleOrNull
            val asInt = content.toIntOrNull()
            val asLong = content.toLongOrNull()
            val asBoolean = booleanOrNull

            // isString is checked first, so a quoted "42" stays a String. An unquoted true fails
            // every numeric check and is caught by booleanOrNull.
            return if (isString) {
                String(content)
            } else if (asInt != null || asLong != null) {
                Integer(content)
            } else if (asFloat != null || asDouble != null) {
                Floating(content)
            } else if (asBoolean != null) {
                Boolean(asBoolean)
            } else {
                error("Unsupported primitive field type: $this")
            }
        }
    }


}
