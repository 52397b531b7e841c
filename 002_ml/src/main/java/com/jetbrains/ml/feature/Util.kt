/*
 * Reads feature declarations from an object's properties by reflection, and merges per-key
 * collections of features, declarations, event pairs and fields. Each joined helper first merges
 * with joinedNoCheckingDuplicates, then checks every merged list for repeated names.
 * extractFeatureDeclarations asks every extractor about each property and accepts at most one
 * non-null answer.
 */
package com.jetbrains.ml.feature

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.logs.EventField
import com.jetbrains.ml.logs.EventPair
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

inline fun <reified T : Any> extractFeatureDeclarations(
    declarationContainer: T,
    extractors: Collection<FeatureDeclarationsExtractor> = listOf(
        FeatureDeclarationsExtractor.ofProperty,
        FeatureDeclarationsExtractor.ofIterable,
        FeatureDeclarationsExtractor.ofMapValues,
    ),
): List<FeatureDeclaration<*>> {
    // Only properties declared on the reified compile-time type T are read; inherited ones and
    // those of a runtime subclass are skipped.
    val properties = T::class.declaredMemberProperties

    return properties.flatMap { property ->
        property.isAccessible = true
        val propertyValue = property.call(declarationContainer)

        // A property whose return classifier is not a class, such as a type parameter, contributes
        // nothing.
        val returnTypeClassifier = property.returnType.classifier as? KClass<*> ?: return@flatMap emptyList()

        val extractedDeclarationsByExtractor = extractors.associateWith { it.extract(returnTypeClassifier, propertyValue) }
        // A null result means the extractor does not apply. An empty list still counts as a match,
        // so two extractors that both answer fail the check below.
        val workedExtractors = extractedDeclarationsByExtractor.entries.filter { it.value != null }
        if (workedExtractors.isEmpty()) return@flatMap emptyList()
        require(workedExtractors.size == 1) { "Ambiguous extraction of $property: $workedExtractors" }
        requireNotNull(workedExtractors.first().value)
    }
}

fun Iterable<Feature>.requireNoDuplicatedFeatures(errorInfo: () -> String) {
    map { it.declaration }.requireNoDuplicatedDeclarations(errorInfo)
}

fun Iterable<FeatureDeclaration<*>>.requireNoDuplicatedDeclarations(errorInfo: () -> String) {
    val names = map { it.name }
    val uniqueNames = names.toSet()
    // For names [a, b, a], uniqueNames is {a, b} and a is counted twice, so duplicates is [a].
    // Each repeated name is reported once.
    val duplicates = uniqueNames.filter { name -> names.count { it == name } > 1 }
    require(duplicates.isEmpty()) { "Some features were duplicated for ${errorInfo()}: $duplicates" }
}

fun Iterable<EventPair<*>>.requireNoDuplicatedEventPairs(errorInfo: () -> String) {
    map { it.field }.requireNoDuplicatedFields(errorInfo)
}

fun Iterable<EventField<*>>.requireNoDuplicatedFields(errorInfo: () -> String) {
    val names = map { it.name }
    val uniqueNames = names.toSet()
    val duplicates = uniqueNames.filter { name -> names.count { it == name } > 1 }
    require(duplicates.isEmpty()) { "Some features were duplicated for ${errorInfo()}: $duplicates" }
}

/* Features */

fun <K, V> Iterable<Map<K, Iterable<V>>>.joinedNoCheckingDuplicates(): Map<K, List<V>> {
    val result = mutableMapOf<K, MutableList<V>>()
    for (map in this) {
        for ((instance, features) in map) {
            // A key's lists are appended in input order, so entries from later maps follow earlier
            // ones.
            result.getOrPut(instance) { mutableListOf() }.addAll(features)
        }
    }
    return result
}

fun Iterable<Map<MLUnitInstance<*>, Iterable<Feature>>>.joinedFeatures(): Map<MLUnitInstance<*>, List<Feature>> =
    joinedNoCheckingDuplicates().also { result ->
        for ((instance, features) in result) {
            features.requireNoDuplicatedFeatures { "instance $instance" }
        }
    }

fun Iterable<Map<MLUnit<*>, Iterable<FeatureDeclaration<*>>>>.joinedDeclarations(): Map<MLUnit<*>, List<FeatureDeclaration<*>>> =
    joinedNoCheckingDuplicates().also { result ->
        for ((instance, features) in result) {
            features.requireNoDuplicatedDeclarations { "instance $instance" }
        }
    }

/* Context */

fun <K> Iterable<Map<K, Iterable<EventPair<*>>>>.joinedEventPairs(): Map<K, List<EventPair<*>>> =
    joinedNoCheckingDuplicates().also { result ->
        for ((instance, features) in result) {
            features.requireNoDuplicatedEventPairs { "$instance" }
        }
    }

fun <K> Iterable<Map<K, Iterable<EventField<*>>>>.joinedFields(): Map<K, List<EventField<*>>> =
    joinedNoCheckingDuplicates().also{result ->
        for ((instance, features) in result) {
            features.requireNoDuplicatedFields { "instance $instance" }
        }
    }
