/*
 * Turns kotlinx JSON elements into a closed set of parsed values and turns those values back into
 * JSON or into named Feature objects. fromJsonElement in the companion is the parsing entry point:
 * primitives are sorted into string, integer, floating or boolean, null maps to Null, and arrays
 * must hold only numeric primitives. Each variant implements toJsonElement and toFeature. The
 * nested variants recurse into their children, and each child's toFeature name comes from its map
 * key or list index.
 */
package com.jetbrains.ml.api.feature

import com.jetbrains.ml.api.logs.ObjectArrayDeclaration
import com.jetbrains.ml.api.logs.ObjectArrayFeature
import com.jetbrains.ml.api.logs.ObjectFeature
import com.jetbrains.ml.api.logs.ObjectFeatureDeclaration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull

/**
 * Models a parsed feature value as a sealed type, allowing for uniform processing of feature values, obtained from arbitrary data sources.
 */
sealed interface ParsedFeature {

    /**
     * A primitive feature value.
     */
    sealed interface Primitive : ParsedFeature

    /**
     * A numeric primitive feature value.
     */
    sealed interface Number : Primitive {
        /**
         * Converts this numeric feature value to its string representation.
         */
        val numberString: kotlin.String
    }

    /**
     * A nested feature value, that may consist of multiple feature values.
     */
    sealed interface Nested : ParsedFeature

    /**
     * Keeps the number as its original text rather than a parsed value, so toJsonElement writes
     * the same digits back unquoted, for example "007" stays "007".
     */
    class Integer(val asIntegerString: kotlin.String) : Number {
        override fun toJsonElement(): JsonElement = JsonUnquotedLiteral(asIntegerString)
        override fun toFeature(name: kotlin.String): Feature = ParsedIntegerFeature(name, asIntegerString)
        override val numberString: kotlin.String
            get() = asIntegerString
    }

    /**
     * Like Integer, the text is kept verbatim, so "1e3" or "2.50" is emitted exactly as parsed
     * rather than reformatted.
     */
    class Floating(val asFloatString: kotlin.String) : Number {
        override fun toJsonElement(): JsonElement = JsonUnquotedLiteral(asFloatString)
        override fun toFeature(name: kotlin.String): Feature = ParsedFloatingFeature(name, asFloatString)
        override val numberString: kotlin.String
            get() = asFloatString
    }

    class Boolean(val value: kotlin.Boolean) : Primitive {
        override fun toJsonElement(): JsonElement = JsonPrimitive(value)
        override fun toFeature(name: kotlin.String): Feature = BooleanFeatureHolder(value, FeatureDeclaration.boolean(name))
    }

    class String(val value: kotlin.String) : Primitive {
        override fun toJsonElement(): JsonElement = JsonPrimitive(value)
        override fun toFeature(name: kotlin.String): Feature = StringFeatureHolder(value, FeatureDeclaration.string(name))
    }

    data object Null : Primitive {
        override fun toString(): kotlin.String {
            return "Null"
        }

        override fun toJsonElement(): JsonElement = JsonNull
        override fun toFeature(name: kotlin.String): Feature = NullFeatureHolder(name)
    }

    class IntegerArray(val items: List<Integer>) : Nested {
        override fun toJsonElement(): JsonElement = JsonArray(items.map { it.toJsonElement() })
        override fun toFeature(name: kotlin.String): Feature = ParsedIntegerArrayFeature(name, items)
    }

    class FloatingArray(val items: List<Floating>) : Nested {
        override fun toJsonElement(): JsonElement = JsonArray(items.map { it.toJsonElement() })
        override fun toFeature(name: kotlin.String): Feature = ParsedFloatingArrayFeature(name, items)
    }

    /**
     * An empty array.
     */
    class EmptyArray : Nested {
        override fun toJsonElement(): JsonElement = JsonArray(emptyList())
        override fun toFeature(name: kotlin.String): Feature = ParsedEmptyArrayFeature(name)
    }

    /**
     * The whole array becomes one ObjectArrayFeature whose declaration lists its elements'
     * declarations in order.
     */
    class ObjectArray(val items: List<Object>) : Nested {
        override fun toJsonElement(): JsonArray = JsonArray(items.map { it.toJsonElement() })
        override fun toFeature(name: kotlin.String): Feature.ObjectArray {
            // Elements have no names of their own, so each is named by its index: "0", "1", "2"
            // and so on.
            val features = items.mapIndexed { i, f -> f.toFeature(i.toString()) }
            // Only signatures that are ObjectFeatureDeclaration instances reach the declaration;
            // any other signature is dropped by the filter.
            val declaration = ObjectArrayDeclaration(name, features.map { it.signature }.filterIsInstance<ObjectFeatureDeclaration>())
            return ObjectArrayFeature(declaration, features)
        }
    }

    /**
     * Field order in the resulting feature and declaration follows the map's iteration order.
     */
    class Object(val fields: Map<kotlin.String, ParsedFeature>) : Nested {
        override fun toJsonElement(): JsonObject = JsonObject(fields.mapValues { it.value.toJsonElement() })
        override fun toFeature(name: kotlin.String): Feature.Object {
            // Each child feature takes its map key as its name, so a field "x" becomes a feature
            // named "x".
            val features = fields.mapValues { (fieldName, field) -> field.toFeature(fieldName) }.values.toList()
            val declaration = ObjectFeatureDeclaration(name, features.map { it.signature })
            return ObjectFeature(declaration, features)
        }
    }

    /**
     * Converts this basic feature value into a `JSON` element.
     */
    fun toJsonElement(): JsonElement

    /**
     * Converts this basic feature value into an actual [Feature] instance.
     */
    fun toFeature(name: kotlin.String): Feature

    /**
     * The two private helpers differ only in string and boolean handling. Array elements go
     * through toNumericValue, and single values go through toPrimitiveValue.
     */
    companion object {
        /**
         * toNumericValue never checks isString, and toIntOrNull and toLongOrNull read the raw
         * content.
         */
        private fun JsonPrimitive.toNumericValue(): Number {
            val floatValue = floatOrNull
            val doubleValue = doubleOrNull
            val intValue = content.toIntOrNull()
            val longValue = content.toLongOrNull()
            return when {
                // Integer parsing is tried first, so "3" becomes Integer and "3.0" becomes
                // Floating. The Long check admits values past the Int range, such as 12345678901.
                // Text beyond Long, such as 100000000000000000000, fails both checks and becomes
                // Floating if it parses as a float or double.
                intValue != null || longValue != null -> Integer(content)
                floatValue != null || doubleValue != null -> Floating(content)
                else -> error("Json field '$this' is not a number")
            }
        }

        private fun JsonPrimitive.toPrimitiveValue(): Primitive {
            val floatValue = floatOrNull
            val doubleValue = doubleOrNull
            val intValue = content.toIntOrNull()
            val longValue = content.toLongOrNull()
            val booleanValue = booleanOrNull
            return when {
                // isString is checked first, so a quoted "5" stays a String instead of becoming
                // Integer.
                isString -> String(content)
                intValue != null || longValue != null -> Integer(content)
                floatValue != null || doubleValue != null -> Floating(content)
                // Booleans come after the numeric checks. true and false never parse as numbers,
                // so the order does not change their result.
                booleanValue != null -> Boolean(booleanValue)
                else -> error("Unsupported primitive field type: $this")
            }
        }

        /**
         * Converts the provided JSON element into an actual [ParsedFeature] instance.
         */
        fun fromJsonElement(element: JsonElement): ParsedFeature = when (element) {
            is JsonNull -> { Null }
            is JsonPrimitive -> element.toPrimitiveValue()
            is JsonArray -> {
                // JsonNull is itself a JsonPrimitive, so a null element reaches toNumericValue,
                // where its content "null" fails every parse and raises the "is not a number"
                // error. Nested arrays and objects throw IllegalArgumentException.
                val numerics = element.map {
                    when (it) {
                        is JsonPrimitive -> it.toNumericValue()
                        else -> throw IllegalArgumentException("Value $element can't be processed, as its value is not a primitive: $it")
                    }
                }
                when {
                    // An empty array carries no element type, so it gets its own variant. When no
                    // element is Floating, every element is already an Integer and the else branch
                    // only rebuilds the list from the same text.
                    numerics.isEmpty() -> EmptyArray()
                    // One floating element makes the array floating: [1, 2.5], [1.5, 2] and
                    // [1e3, 2] all become a FloatingArray.
                    numerics.any { it is Floating } -> FloatingArray(numerics.map { Floating(it.numberString) })
                    else -> IntegerArray(numerics.map { Integer(it.numberString) })
                }
            }
            else -> error("Unsupported field type: $element")
        }
    }
}
