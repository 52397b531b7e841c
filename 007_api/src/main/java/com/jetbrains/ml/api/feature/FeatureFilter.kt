/*
 * Defines a yes/no predicate over feature declarations, with fixed accept-all and reject-all
 * constants, factories keyed by name or by declaration, and combinators. Each combinator wraps its
 * operands and queries them again on every accept call.
 */
package com.jetbrains.ml.api.feature

/**
 * Represents an abstraction to filter features.
 * Gets out whether a feature should be accepted or not.
 */
interface FeatureFilter {

    companion object {
        val REJECT_ALL: FeatureFilter = object : FeatureFilter {
            override fun accept(featureDeclaration: FeatureDeclaration<*>): Boolean = false
        }

        /**
         * Default filter for collections of features, represents True for each feature
         */
        val ACCEPT_ALL: FeatureFilter = object : FeatureFilter {
            override fun accept(featureDeclaration: FeatureDeclaration<*>): Boolean = true
        }

        /**
         * A null filter keeps everything and returns the collection as a list; otherwise only
         * features whose declaration passes are kept, in their original order.
         */
        fun Collection<Feature>.filterWith(filter: FeatureFilter?): List<Feature> {
            if (filter == null) return toList()
            return filter { filter.accept(it.declaration) }
        }

        /**
         * Creates a filter accepting only provided features names
         */
        fun ofNames(features: Set<String>): FeatureFilter = object : FeatureFilter {
            // This matches on name alone, so every declaration sharing an accepted name passes.
            override fun accept(featureDeclaration: FeatureDeclaration<*>): Boolean =
                featureDeclaration.name in features
        }

        fun ofDeclarations(features: Collection<FeatureDeclaration<*>>): FeatureFilter {
            // The declarations are copied into a set once, so later changes to the passed
            // collection do not alter this filter.
            val uniqueCollection = features.toSet()
            return object : FeatureFilter {
                override fun accept(featureDeclaration: FeatureDeclaration<*>): Boolean {
                    return featureDeclaration in uniqueCollection
                }
            }
        }
    }

    fun accept(featureDeclaration: FeatureDeclaration<*>): Boolean

    fun accept(featureDeclarations: Set<FeatureDeclaration<*>>): Set<FeatureDeclaration<*>> {
        // Returns the subset of the given declarations that this filter accepts.
        return featureDeclarations.filter(::accept).toSet()
    }

    fun not(): FeatureFilter = object : FeatureFilter {
        override fun accept(featureDeclaration: FeatureDeclaration<*>): Boolean {
            return !this@FeatureFilter.accept(featureDeclaration)
        }
    }

    fun and(other: FeatureFilter): FeatureFilter = object : FeatureFilter {
        override fun accept(featureDeclaration: FeatureDeclaration<*>): Boolean {
            // This short-circuits, so other is not consulted when this filter rejects.
            return this@FeatureFilter.accept(featureDeclaration) && other.accept(featureDeclaration)
        }
    }

    fun or(other: FeatureFilter): FeatureFilter = object : FeatureFilter {
        override fun accept(featureDeclaration: FeatureDeclaration<*>): Boolean {
            // This short-circuits, so other is not consulted when this filter already accepts.
            return this@FeatureFilter.accept(featureDeclaration) || other.accept(featureDeclaration)
        }
    }
}
