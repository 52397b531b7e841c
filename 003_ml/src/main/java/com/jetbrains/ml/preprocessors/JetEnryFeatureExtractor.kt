/*
 * Turns one input-string feature into the requested features. Quoted literals are first replaced
 * by a placeholder, and the text is wrapped in InputStringInfo. The input string and each selected
 * extractor's value are then added under their declarations. The pretokenize flag decides whether
 * the input string is emitted through JetEnryFeatures.inputString's extractor or as the replaced
 * text itself.
 */
package com.jetbrains.ml.preprocessors

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureProvider
import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.api.feature.FeatureSignature
import com.jetbrains.ml.api.feature.preprocessor.FeatureTransformer

class JetEnryFeatureExtractor(
  private val pretokenizeInput: Boolean,
  features: List<String>? = null
) : FeatureTransformer(INPUT_STRING){

  /**
   * A null list keeps every feature. Otherwise only features whose declaration name is listed are
   * kept, in allFeatures order, and unknown names are ignored.
   */
  private val extractors : List<JetEnryFeature<*>> = features?.let { allFeatures.filter { e ->
    features.any { it == e.declaration.name }
  } }  ?: allFeatures

  override val output: Collection<FeatureSignature> =
    listOf(JetEnryFeatures.inputString.declaration) + extractors.map { it.declaration }

  override fun transformFeature(feature: Feature, requiredOutput: FeatureSet): MutableList<Feature> {
    return FeatureProvider.buildLazyFeaturesList(requiredOutput) {
      val inputString = replaceStrings(feature.asStringFeature.stringValue)
      val strInfo = InputStringInfo(inputString)

      if (pretokenizeInput) {
        add(JetEnryFeatures.inputString.declaration) { JetEnryFeatures.inputString.extract(strInfo) }
      }
      else {
        add(JetEnryFeatures.inputString.declaration) { strInfo.inputString }
      }
      extractors.forEach { e ->
        @Suppress("UNCHECKED_CAST")
        add(e.declaration as FeatureDeclaration<Any>) { e.extract(strInfo) }
      }

    }
  }

  // Matches string literals in double quotes, single quotes or backticks
  private val stringsRegex = "\"[^\"]*\"|'[^']*'|`[^`]*`".toRegex()

  /**
   * Example: say 'hi' to `x` becomes say "STR" to "STR".
   */
  private fun replaceStrings(text: String): String {
    return stringsRegex.replace(text, "\"STR\"")
  }

}
