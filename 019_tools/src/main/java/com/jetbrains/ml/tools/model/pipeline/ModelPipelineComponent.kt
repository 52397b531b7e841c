/*
 * Base for loadable pipeline components. Each component directory holds a metadata.json with
 * "name", "version" and "data" fields. The public load checks the name against this component and
 * asks the subclass whether it accepts the version. It then passes only the "data" object to the
 * subclass's load. loadOneOf instead picks a component from a collection by the name in the
 * metadata.
 */
package com.jetbrains.ml.tools.model.pipeline

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

abstract class ModelPipelineComponent<out T> {
    abstract val name: String
    abstract fun isVersionSupported(version: String): Boolean
    /**
     * Gets only the "data" object from metadata.json, not the whole file.
     */
    protected abstract fun load(executor: ExecutorService, metadata: JsonObject, componentDirectory: VFSNode.Directory): CompletableFuture<out T>

    /**
     * getValue throws when a key is missing. A wrong name or version throws
     * IllegalArgumentException.
     */
    fun load(executor: ExecutorService, componentDirectory: VFSNode.Directory): CompletableFuture<out T> {
        val metadata = componentDirectory.getFile("metadata.json").asJson.jsonObject
        val nameFromMetadata = metadata.getValue("name").jsonPrimitive.content
        require(nameFromMetadata == name) {
            "This component loads $name, but asked to load $nameFromMetadata"
        }
        val version = metadata.getValue("version").jsonPrimitive.content
        require(isVersionSupported(version)) {
            "$version is not supported by dump component $this"
        }
        return load(executor,metadata.getValue("data").jsonObject, componentDirectory)
    }

    companion object {
        /**
         * Picks the component by name alone and calls the data-level load directly, so
         * isVersionSupported is not called on this path.
         */
        fun <T> Collection<ModelPipelineComponent<T>>.loadOneOf(executor: ExecutorService, componentDirectory: VFSNode.Directory): CompletableFuture<out T> {
            val metadata = componentDirectory.getFile("metadata.json").asJson.jsonObject
            val componentName = metadata.getValue("name").jsonPrimitive.content
            val component = filter { it.name == componentName }
            require(component.isNotEmpty()) {
                "Component '$componentName' is not supported"
            }
            // The assert runs only when JVM assertions are enabled. single() throws anyway if more
            // than one component matches.
            assert(component.size == 1)
            return component.single().load(executor, metadata.getValue("data").jsonObject, componentDirectory)
        }
    }
}
