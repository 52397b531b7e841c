/*
 * Turns a JSON element into a typed feature value, which can become an API Feature or be written
 * back to JSON. fromJsonElement sorts JSON null, scalar primitives and arrays of numbers into the
 * sealed cases. Every number keeps its original text, so toJsonElement writes the same digits back
 * and toFeature passes that text to the parsed feature classes. An array is typed as a whole:
 * empty, all integer, or floating if any item is floating. JSON objects and arrays with
 * non-primitive items are rejected with an exception.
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
import kotlinx.serialization.json.jsonPrimitive

sealed interface ParsedFeature {
    fun toJsonElement(): JsonElement
    fun toFeature(name: kotlin.String): Feature

    sealed interface Primitive : ParsedFeature

    class String(val value: kotlin.String) : Primitive {
        override fun toJsonElement(): JsonElement = JsonPrimitive(value)
        override fun toFeature(name: kotlin.String): Feature = Feature.String.Holder(value, name, null)
    }

    sealed interface Number : Primitive {
        val numberString: kotlin.String
    }

    class Floating(val asFloatString: kotlin.String) : Number {
        override val numberString: kotlin.String = asFloatString
        /**
         * The stored text is written unquoted as it stands, so a value such as 0.1 is not
         * reformatted through a Double on its way back to JSON.
         */
        override fun toJsonElement(): JsonElement = JsonUnquotedLiteral(asFloatString)
        override fun toFeature(name: kotlin.String): Feature = ParsedFloatingFeature(name, asFloatString)
    }

    class Integer(val asIntegerString: kotlin.String) : Number {
        override val numberString: kotlin.String = asIntegerString
        override fun toJsonElement(): JsonElement = JsonUnquotedLiteral(asIntegerString)
        override fun toFeature(name: kotlin.String): Feature = ParsedIntegerFeature(name, asIntegerString)
    }

    class Boolean(val value: kotlin.Boolean) : Primitive {
        override fun toJsonElement(): JsonElement = JsonPrimitive(value)
        override fun toFeature(name: kotlin.String): Feature = Feature.Boolean.Holder(value, name, null)
    }

    data object Null : Primitive {
        override fun toJsonElement(): JsonElement = JsonNull
        override fun toFeature(name: kotlin.String): Feature = Feature.Null(name, null)
    }

    sealed interface Nested : ParsedFeature
    /**
     * Built only from arrays whose items all parsed as integers.
     */
    class IntegerArray(val items: List<Integer>) : Nested {
        override fun toJsonElement(): JsonElement = JsonArray(items.map(Integer::toJsonElement))
        override fun toFeature(name: kotlin.String): Feature = ParsedIntegerArrayFeature(name, items)
    }

    class FloatingArray(val items: List<Floating>) : Nested {
        override fun toJsonElement(): JsonElement = JsonArray(items.map(Floating::toJsonElement))
        override fun toFeature(name: kotlin.String): Feature = ParsedFloatingArrayFeature(name, items)
    }

    /**
     * Kept as its own case because an empty array has no item to decide between integer and
     * floating.
     */
    class EmptyArray : Nested {
        override fun toJsonElement(): JsonElement = JsonArray(emptyList())
        override fun toFeature(name: kotlin.String): Feature = ParsedEmptyArrayFeature(name)
    }

    companion object {

        /**
         * Throws IllegalStateException for a JSON object, and IllegalArgumentException when an
         * array holds a non-primitive item such as a nested array.
         */
        fun fromJsonElement(element: JsonElement): ParsedFeature {
            return when {
                element is JsonNull -> Null
                element is JsonPrimitive -> {
                    if (element.content == "NaN") {
                        "object"
                    }
                    element.content == "NaN"
                    element.toPrimitiveValue()
                }

                element is JsonArray -> {
                    val numerical = element.map {
                        require(it is JsonPrimitive) { "Value $element can't be processed, as its value is not a primitive: $it" }
                        // Array items go through the numeric parser with no isString check, so a
                        // quoted "5" becomes an integer, while true or a non-numeric string
                        // throws.
                        it.jsonPrimitive.toNumericValue()
                    }
                    if (numerical.isEmpty()) {
                        EmptyArray()
                    } else {
                        // One floating item makes the whole array floating
                        when {
                            // For example [1.0, 2] and [1, 2.0] both become a FloatingArray of
                            // "1.0" and "2", or "1" and "2.0".
                            numerical.any { it is Floating } -> {
                                FloatingArray(numerical.map { Floating(it.numberString) })
                            }

                            else -> IntegerArray(numerical.map { Integer(it.numberString) })
                        }
                    }
                }

                else -> error("Unsupported field type: $element")
            }
        }

        private fun JsonPrimitive.toNumericValue(): Number {
            val asFloat = floatOrNull
            val asDouble = doubleOrNull
            val asInt = content.toIntOrNull()
            val asLong = content.toLongOrNull()

            // Integer parsing is tried first: "3" gives Integer, while "3.5" and "1e3" fail both
            // integer parses and give Floating. A value beyond Long range, such as
            // 99999999999999999999, also falls through to Floating.
            return if (asInt != null || asLong != null) {
                Integer(asIntegerString = content)
            } else if (asFloat != null || asDouble != null) {
                Floating(asFloatString = content)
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

            return when {
                // isString is checked first so that a quoted number like "12" stays a String;
                // unquoted true and false reach the boolean case only after both number checks
                // fail.
                isString -> String(value = content)
                asInt != null || asLong != null -> Integer(asIntegerString = content)
                asFloat != null || asDouble != null -> Floating(asFloatString = content)
                asBoolean != null -> Boolean(value = asBoolean)
                else -> error("Unsupported primitive field type: $this")
            }
        }
    }
}
