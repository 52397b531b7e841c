/*
 * Builds parallel task and tree analysers from groups of typed analysers. It also merges per-unit
 * collections and event-field declarations from several sources. Every merge rejects overlap: a
 * merge throws IllegalArgumentException when the same element, or the same field name, would
 * appear twice in one unit or in one flat list.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.analysis.MLTaskAnalyserTyped
import com.jetbrains.ml.analysis.MLTreeAnalyserTyped
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.SystemLoggerBuilder

/**
 * Combines multiple [MLTaskAnalyserTyped]s into a single parallel task analyser.
 */
fun <M : MLModel<P>, P> Collection<MLTaskAnalyserTyped<in M, in P>>.createParallelAnalyser(
  systemLoggerBuilder: SystemLoggerBuilder
): TaskParallelAnalyser<M, P> =
  TaskParallelAnalyser(this, systemLoggerBuilder)

/**
 * Combines multiple [MLTreeAnalyserTyped]s into a single parallel tree analyser.
 */
fun <M : MLModel<P>, P> Map<MLUnit<*>, Collection<MLTreeAnalyserTyped<in M, in P>>>.createParallelAnalyser(): TreeParallelAnalyser<M, P> =
  TreeParallelAnalyser(this)

/**
 * Joins maps from several sources into one map keyed by unit. It fails when an incoming collection
 * shares an element with the collection already gathered for that unit. For example, {U:[a]} and
 * {U:[b]} give {U:[a,b]}, while {U:[a]} and {U:[a]} fail.
 */
internal fun <T, CI : Iterable<T>, CO : MutableCollection<T>> Iterable<Map<out MLUnit<*>, CI>>.mergePerTier(createCollection: () -> CO): Map<MLUnit<*>, CO> {
  val joinedPerUnit: MutableMap<MLUnit<*>, CO> = mutableMapOf()
  for (perTierMapping in this) {
    for ((tier, anotherCollection) in perTierMapping) {
      // orEmpty covers a unit that has not been seen yet, so the first collection for each unit
      // passes the check.
      val existingCollection: Collection<T> = joinedPerUnit[tier].orEmpty()
      require(anotherCollection.none { it in existingCollection })
      // computeIfAbsent creates a target collection only the first time a unit appears, and later
      // sources append to that same collection.
      joinedPerUnit.computeIfAbsent(tier) { createCollection() } += anotherCollection
    }
  }
  return joinedPerUnit
}

/**
 * Groups every field under its unit, keeping the input order, then checks names within each unit
 * only. For example, {U:[x]} with {V:[x]} passes, while {U:[x]} with {U:[x]} fails. A unit whose
 * field lists are all empty gets no entry in the result.
 */
internal fun Iterable<Map<MLUnit<*>, Iterable<EventField<*>>>>.flattenCheckingDuplicates(): Map<MLUnit<*>, List<EventField<*>>> {
  val pairs: List<Pair<MLUnit<*>, EventField<*>>> = this.flatMap { analyserFields: Map<MLUnit<*>, Iterable<EventField<*>>> ->
    analyserFields.entries.flatMap { (unit: MLUnit<*>, fields: Iterable<EventField<*>>) ->
      fields.map { field -> unit to field }
    }
  }
  val fieldsPerUnit: MutableMap<MLUnit<*>, MutableList<EventField<*>>> = mutableMapOf()
  for ((unit, field) in pairs) {
    fieldsPerUnit.getOrPut(unit) { mutableListOf() } += field
  }
  for ((unit, fields) in fieldsPerUnit) {
    val fieldsNames: List<String> = fields.map { it.name }
    // names that occur more than once
    val duplicatedFields = fieldsNames.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
    require(duplicatedFields.isEmpty()) {
      """
        Analysis fields are duplicated for unit $unit: $duplicatedFields
      """.trimIndent()
    }
  }
  return fieldsPerUnit
}

/**
 * Unlike the per-unit overload, this one checks names across the whole flattened list.
 */
internal fun Iterable<Iterable<EventField<*>>>.flattenCheckingDuplicates(): List<EventField<*>> =
  flatten().requireNoDuplicates()

internal fun <T : Collection<EventField<*>>> T.requireNoDuplicates(): T {
  // Compares the number of distinct names with the size. For example, names [a,b,a] give a set of
  // 2 against a size of 3, so the check fails and reports [a]. The receiver is returned unchanged
  // so the call can be chained.
  require(map { it.name }.toSet().size == size) {
    "Duplicate event field names found for session analysis: ${map { it.name }.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.toList()}"
  }
  return this
}
