package com.jetbrains.ml.building.blocks.model.catboost

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

private val JsonObject.defaultString: String
    get() = "default".let {
        // Required key; a missing key or non-string value throws.
        getValue(it).jsonPrimitive.also { require(it.isString) }.content
    }

private val JsonObject.useUndefined: Boolean
    get() = "use_undefined".let {
        // Required key; a value that is not a boolean literal throws.
        getValue(it).jsonPrimitive.boolean
    }

private val JsonObject.precision: Int?
    get() = "precision".let {
        // Optional key: absent gives null, but a non-integer value throws.
        this[it]?.jsonPrimitive?.int
    }
