/*
 * Replaces missing feature values using per-feature rules keyed by name. transform turns a Null
 * feature, or a Floating one that is NaN or infinite when its rule flags that, into the rule's
 * default, optionally with a boolean `<name>_is_undefined` flag. getOutputFeatures applies the
 * same mapping to signatures, and deduceRequiredInput uses it to report which inputs can produce a
 * requested output. preprocessFeatures transforms every feature and keeps only what requiredOutput
 * selects. The batch variant does this for the context and for each item row.
 */
package com.jetbrains.ml.preprocessors

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.api.feature.FeatureSignature
import com.jetbrains.ml.api.feature.preprocessor.FeaturePreprocessor
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Replaces missing feature values with the defaults from the per-feature rules.
 * This class deals with several cases:
 * - Value present
 * - Value absent `null`
 * - Value is Infinite or Nan (treated as missing only when the feature's rules say so)
 *
 * When the rules ask for it, a boolean `<name>_is_undefined` feature is added as well.
 */
public class MissingValuesCleaner(
    private val rules: Map<String, MissingValuesCleaningRules>
) : FeaturePreprocessor() {

    /**
     * kotlin-logging evaluates the lambda lazily, so the configuration string is only built when
     * debug logging is enabled.
     */
    init {
        KotlinLogging.logger {}.debug {
            """
        Initializing null cleaner
        
          Configuration: $rules

      """.trimIndent()
        }
    }

    /**
     * The flag is named after the source feature, so "age" gives a boolean declaration
     * "age_is_undefined".
     */
    private fun declarationIsUndefined(name: String) = FeatureDeclaration.boolean("${name}_is_undefined")

    /**
     * A Null feature is always missing, even without rules. A Floating value is missing only when
     * its rule enables the matching NaN or infinity check. Any other feature type is never
     * missing.
     */
    private fun Feature.isMissing(): Boolean {
        val rules = rules[name]
        val nanIsNull = rules?.nanIsMissing == true
        val infinityIsNull = rules?.infinityIsMissing == true

        return when (this) {
            is Feature.Floating -> {
                // The value is parsed from its string form with toFloat before testing. For
                // example, a NaN value whose rule has nanIsMissing false is kept as a normal
                // value.
                val handleNan = nanIsNull && this.floatingAsString.toFloat().isNaN()
                val handleInfinity = infinityIsNull && this.floatingAsString.toFloat().isInfinite()
                return (handleNan || handleInfinity)
            }

            is Feature.Null -> true
            else -> false
        }
    }

    /**
     * Returns one or two features. A missing value yields the default followed by a true flag. A
     * present value yields a false flag, when enabled, followed by the original.
     */
    private fun transform(feature: Feature): Collection<Feature> {
        val result = mutableListOf<Feature>()
        val rules = rules[feature.name]
        if (feature.isMissing()) {
            // A missing feature with no rule fails with IllegalArgumentException instead of
            // passing through. The default is then checked with isMissing, which looks up rules by
            // the default's own name.
            requireNotNull(rules) { "Feature $feature's value is missing, but it does not have any rules for cleaning missing values" }
            require(!rules.defaultValue.isMissing()) {
                "Feature '${feature.name}' is missing, and it has a default value (which is ${rules.defaultValue}), but it's missing (null, infinity, or a nan)"
            }
            result.add(rules.defaultValue)
            if (rules.addUndefined) {
                result.add(declarationIsUndefined(feature.name).with(true))
            }
        } else {
            // The false flag is added even when the value is present, so the flag exists whether
            // or not cleaning happened.
            if (rules?.addUndefined == true) {
                result.add(declarationIsUndefined(feature.name).with(false))
            }
            result.add(feature)
        }

        return result
    }

    private fun getOutputFeatures(feature: FeatureSignature): Collection<FeatureSignature> {
        // Features without a rule map to themselves unchanged.
        val rules = rules[feature.name] ?: return listOf(feature)
        val result = mutableListOf<FeatureSignature>()
        if (!rules.defaultValue.isMissing()) {
            // The output type combines the input's non-nullable form with the default's signature.
            // If asNonNullable gives null, the default's signature is used alone.
            result.add(feature.asNonNullable?.united(rules.defaultValue.signature) ?: rules.defaultValue.signature)
        } else {
            result.add(feature)
        }

        if (rules.addUndefined) {
            result.add(declarationIsUndefined(feature.name))
        }

        return result
    }

    /**
     * Find which maximum set of features is able to produce the [requiredOutput].
     * For each feature (say, `Feature[Null]`) on an input, it will return the probable output (`Feature[Double]`)
     */
    override fun deduceRequiredInput(requiredOutput: FeatureSet): FeatureSet {
        // The returned set computes nothing up front; each query maps the given input signatures
        // to their possible outputs at call time.
        return object : FeatureSet {
            override fun contains(signature: FeatureSignature): Boolean {
                // One input may map to several outputs
                val possibleOutput = getOutputFeatures(signature)
                // An input is required if any one of its possible outputs, such as the cleaned
                // value or only its flag, is selected by requiredOutput.
                return requiredOutput.selectSignatures(possibleOutput).isNotEmpty()
            }

            override fun selectMissingSignatures(signature: Collection<FeatureSignature>): Collection<FeatureSignature> {
                val possibleOutput = signature.flatMap { getOutputFeatures(it) }
                return requiredOutput.selectMissingSignatures(possibleOutput)
            }
        }
    }

    override fun preprocessFeatures(features: Collection<Feature>, requiredOutput: FeatureSet): Collection<Feature> {
        // Filtering happens after the transform, so an added flag or a cleaned value that
        // requiredOutput does not ask for is dropped.
        return features.flatMap { transform(it) }.let { FeatureSet.selectOnlyFrom(it, requiredOutput) }
    }

    override fun preprocessFeaturesBatch(
        contextFeatures: Collection<Feature>,
        itemFeatures: List<Collection<Feature>>,
        requiredOutput: FeatureSet
    ): Pair<Collection<Feature>, List<Collection<Feature>>> {
        val context = preprocessFeatures(contextFeatures, requiredOutput).let {
            FeatureSet.selectOnlyFrom(it, requiredOutput)
        }
        // Errors in the context are not wrapped. A failure in an item row is rethrown with its
        // zero-based index and the original exception as cause.
        val items =
            itemFeatures.mapIndexed { index, fs ->
                try {
                    preprocessFeatures(fs, requiredOutput).let {
                        FeatureSet.selectOnlyFrom(it, requiredOutput)
                    }
                } catch (e: Exception) {
                    throw Exception("Can't preprocess batch row #${index}", e)
                }
            }
        return context to items
    }
}
