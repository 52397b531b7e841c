package com.jetbrains.ml.api.feature.suspendable

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureComputationPolicy
import com.jetbrains.ml.api.feature.FeatureContainer
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureSelector
import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.api.feature.NamespaceFeaturesTransformer

/**
 * Coroutine‑based feature provider.
 *
 * Features are computed **asynchronously**; the result is then passed through a
 * `FeatureSelector` built from the declarations and the computation policy.
 *
 * **Usage**:
 *  - Override [computeFeatures] to asynchronously compute features.
 */
abstract class AsyncFeatureProvider<T>(
    val featureDeclarations: List<FeatureDeclaration<*>>,
    featureComputationPolicy: FeatureComputationPolicy = FeatureComputationPolicy.DEFAULT
) {
    /**
     * Declarations are extracted once, here; later changes to the container do not reach this
     * provider.
     */
    constructor(
        featureContainer: FeatureContainer,
        featureComputationPolicy: FeatureComputationPolicy = FeatureComputationPolicy.DEFAULT
    ) : this(
        featureContainer.extractFeatureDeclarations(),
        featureComputationPolicy
    )

    /**
     * Built once from the final declaration list, so in InNamespace it holds the global names; any
     * later rename of declarations would not reach it.
     */
    private val featureSelector = FeatureSelector(featureDeclarations, featureComputationPolicy)

    /**
     * Compute the requested feature subset asynchronously for the supplied [instance].
     *
     * The computed features are filtered by `FeatureSelector` according to [filter].
     */
    suspend fun provideFeatures(instance: T, filter: FeatureSet = FeatureSet.ALL): Collection<Feature> {
        // The filter is handed to the implementation as a hint, and the same filter is applied
        // again below.
        val rawFeatures = computeFeatures(instance, filter)
        // Callers only ever see the selector's output, never the raw list from computeFeatures.
        return featureSelector.selectFeatureList(rawFeatures, filter)
    }

    /**
     * Asynchronously compute the [filter] subset of declared features.
     */
    protected abstract suspend fun computeFeatures(instance: T, filter: FeatureSet): List<Feature>

    /**
     * Async helper that simplifies nested‑key providers.
     *
     * Child classes implement [computeNamespaceFeatures]; this class renames declarations
     * and values to/from the global namespace.
     */
    abstract class InNamespace<T>(
        private val namespaceTransformer: NamespaceFeaturesTransformer,
        namespaceFeatureDeclarations: List<FeatureDeclaration<*>>,
        featureComputationPolicy: FeatureComputationPolicy = FeatureComputationPolicy.DEFAULT,
    ) : AsyncFeatureProvider<T>(
        namespaceTransformer.transformDeclarationsToGlobal(namespaceFeatureDeclarations),
        featureComputationPolicy
    ) {

        // Builds the transformer from the namespace and separator; the declarations passed in are
        // local names.
        constructor(
            namespace: String,
            namespaceSeparator: Char,
            featureDeclarations: List<FeatureDeclaration<*>>,
            featureComputationPolicy: FeatureComputationPolicy = FeatureComputationPolicy.DEFAULT,
        ) : this(
            NamespaceFeaturesTransformer(namespace, namespaceSeparator),
            featureDeclarations,
            featureComputationPolicy
        )

        constructor(
            namespace: String,
            namespaceSeparator: Char,
            featureContainer: FeatureContainer,
            featureComputationPolicy: FeatureComputationPolicy = FeatureComputationPolicy.DEFAULT,
        ) : this(
            namespace,
            namespaceSeparator,
            featureContainer.extractFeatureDeclarations(),
            featureComputationPolicy
        )

        /**
         * Asynchronously compute features in the client's private key namespace.
         * The [filter] has already been transformed to the local namespace.
         */
        protected abstract suspend fun computeNamespaceFeatures(instance: T, filter: FeatureSet): List<Feature>

        // Final so subclasses cannot skip the name translation in either direction.
        protected final override suspend fun computeFeatures(instance: T, filter: FeatureSet): List<Feature> {
            // The incoming filter uses global names, but the subclass works in its local
            // namespace, so it is translated first.
            val localRequiredOutput = namespaceTransformer.transformFeatureSetToLocal(filter)
            // Results go back to global names so they match the declarations the selector was
            // built from.
            return computeNamespaceFeatures(instance, localRequiredOutput).map { namespaceTransformer.transformFeatureToGlobal(it) }
        }
    }
}
