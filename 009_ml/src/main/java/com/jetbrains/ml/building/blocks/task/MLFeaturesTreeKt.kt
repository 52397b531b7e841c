@file:JvmName("MLFeaturesTreeKt")

package com.jetbrains.ml.building.blocks.task

/**
 * Given a list of maps, return a map in which all keys from the input maps are mapped to their values (unique key).
 *
 * Example:
 * ```
 * listOf(
 *   mapOf("key1" to "value1", "key2" to "value2"),
 *   mapOf("key3" to "value3")
 * ).joinByUniqueKey()
 * ```
 * should return
 * `mapOf("key1" to "value1", "key2" to "value2", "key3" to "value3")`
 */
internal fun <K, V> Iterable<Map<K, V>>.joinByUniqueKey(): Map<K, V> {
  // Fails on any key seen twice, even with an equal value. Empty input gives an empty map.
  val result = mutableMapOf<K, V>()
  forEach { map ->
    map.forEach { (k, v) ->
      require(!result.containsKey(k))
      result[k] = v
    }
  }
  return result
}
