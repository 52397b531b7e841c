/*
 * Indexes the model's features by name once. From that index, requiredFeatures declares which
 * value types each model feature accepts, and compileRow and compileRows split features into
 * numerical, categorical and text columns before toCatBoostFormat builds the model input. A
 * feature whose name the model lacks matches no kind, so it is dropped silently. A value that does
 * not fit its column's kind throws IllegalArgumentException while the row is built. compileRows
 * adds the shared context features to each item's features.
 */
package com.jetbrains.ml.tools.model.catboost.decisionFunction

import ai.catboost.CatBoostModel
import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureSet
import com.jetbrains.ml.api.feature.FeatureSignature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.api.feature.UnionType
import com.jetbrains.ml.tools.model.DatasetColumns
import com.jetbrains.ml.tools.model.catboost.CatBoostRow
import com.jetbrains.ml.tools.model.catboost.CatBoostRows
import com.jetbrains.ml.tools.model.catboost.toCatBoostFormat

/**
 * Turns features into the rows of a CatBoost [model], which requires the features it names: numbers
 * or booleans (as 1 and 0) for its float features, strings, integers or booleans for its categorical
 * ones, and strings for its text ones.
 */
class MLApi2CatBoostConverter(private val model: CatBoostModel) {
  /**
   * associateBy keeps the last model feature when two share a name.
   */
  private val kinds: Map<String, CatBoostModel.Feature> = model.features.associateBy { it.name }

  /**
   * Any model feature that is not a float, categorical or text feature makes construction throw
   * IllegalArgumentException.
   */
  val requiredFeatures: FeatureSet = FeatureSet.of(kinds.values.map { feature ->
    FeatureSignature(feature.name, when (feature) {
      is CatBoostModel.FloatFeature -> UnionType.of(FeatureValueType.Float, FeatureValueType.Double, FeatureValueType.Int,
                                                    FeatureValueType.Long, FeatureValueType.Boolean)
      is CatBoostModel.CatFeature -> UnionType.of(FeatureValueType.String(), FeatureValueType.Int, FeatureValueType.Long,
                                                  FeatureValueType.Boolean)
      is CatBoostModel.TextFeature -> FeatureValueType.String()
      else -> throw IllegalArgumentException("Feature type is not supported yet " + feature::class)
    })
  })

  fun compileRow(features: Collection<Feature>): CatBoostRow = columns(features).toCatBoostFormat(model)

  /**
   * The same context features go into every row; for context [a] and items [[b], [c]], the rows
   * are built from [a, b] and [a, c].
   */
  fun compileRows(contextFeatures: Collection<Feature>, itemFeatures: List<Collection<Feature>>): CatBoostRows =
    itemFeatures.map { columns(contextFeatures + it) }.toCatBoostFormat(model)

  /**
   * associate keeps the later feature when names repeat, so an item feature overrides a context
   * feature of the same name.
   */
  private fun columns(features: Collection<Feature>): DatasetColumns = DatasetColumns(
    numerical = features.filter { kinds[it.name] is CatBoostModel.FloatFeature }.associate { it.name to it.asFloat() },
    categorical = features.filter { kinds[it.name] is CatBoostModel.CatFeature }.associate { it.name to it.asText() },
    text = features.filter { kinds[it.name] is CatBoostModel.TextFeature }.associate { it.name to it.asText() },
  )

  /**
   * Numbers go through their string form, so integer "3" gives 3f. Large integers lose precision
   * as floats: 16777217 becomes 16777216f. Booleans give 1f or 0f.
   */
  private fun Feature.asFloat(): Float = when (this) {
    is Feature.Floating -> floatingAsString.toFloat()
    is Feature.Integer -> integerAsString.toFloat()
    is Feature.Boolean -> if (booleanValue) 1f else 0f
    else -> throw IllegalArgumentException("Feature $this can't be a CatBoost float feature")
  }

  /**
   * Integers keep their decimal text and booleans become "true" or "false"; floating and null
   * features are refused.
   */
  private fun Feature.asText(): String = when (this) {
    is Feature.String -> stringValue
    is Feature.Integer -> integerAsString
    is Feature.Boolean -> booleanValue.toString()
    else -> throw IllegalArgumentException("Feature $this can't be a CatBoost categorical or text feature")
  }
}
