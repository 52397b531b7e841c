/*
 * Loads the pipeline component named "info" by reading info.json from its directory and turning
 * the top-level JSON object into a map of plain Kotlin values. The shared load path in the base
 * class checks the name and version before this object's load runs. Nested arrays and objects are
 * converted recursively.
 */
package com.jetbrains.ml.tools.model.pipeline

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object InfoComponent : ModelPipelineComponent<Map<String, Any>>() {
    override val name: String = "info"

    /**
     * Only version string "0" is accepted, so any other version fails the base class check.
     */
    override fun isVersionSupported(version: String): Boolean = version == "0"

    override fun load(executor: ExecutorService, metadata: JsonObject, componentDirectory: VFSNode.Directory): CompletableFuture<out Map<String, Any>> {
        // Primitives try Int, then Double, then Boolean, so 3000000000 becomes the Double 3.0E9,
        // and a JSON null ends up as its content text.
        val map = componentDirectory.getFile("info.json").asJson.jsonObject.toMap().mapValues {
            toSimpleValue(it.value)
        }
        // The file is parsed on the calling thread and the future is already complete.
        return CompletableFuture.completedFuture(map)
    }

    // Converts JSON into plain values: lists, maps, ints, doubles, booleans or strings
    private fun toSimpleValue(element: JsonElement): Any =
        when (element) {
            is JsonArray -> element.jsonArray.map { toSimpleValue(it) }
            is JsonObject -> element.entries.associate { (key, value) -> key to toSimpleValue(value) }
            is JsonPrimitive -> element.intOrNull ?: element.doubleOrNull ?: element.booleanOrNull ?: element.content
        }
}
