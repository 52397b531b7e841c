/*
 * Describes the log schema for one level of a tree of ML nodes and converts an MLLogsTree node
 * into event pairs that match it. Each level holds per-unit feature objects under "features", an
 * "analysis" object and, if deeper levels are given, a "nested" list whose element description is
 * built recursively from the lower lists. The index of each lower list is one level below this
 * one, and the recursion stops when lowerAnalysis runs out.
 */
package com.jetbrains.ml.building.blocks.logs

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import com.jetbrains.ml.features.api.logs.EventField
import com.jetbrains.ml.features.api.logs.EventPair
import com.jetbrains.ml.features.api.logs.ObjectDescription
import com.jetbrains.ml.features.api.logs.ObjectEventData
import com.jetbrains.ml.features.api.logs.ObjectEventField
import com.jetbrains.ml.features.api.logs.ObjectListEventField

internal class MLNodeObjectDescription(
  features: Map<MLUnit<*>, List<FeatureDeclaration<*>>>,
  analysis: List<EventField<*>>,
  lowerFeatures: List<Map<MLUnit<*>, List<FeatureDeclaration<*>>>>,
  lowerAnalysis: List<List<EventField<*>>>
) : ObjectDescription() {
  val featuresDescriptions = features.entries.associate { (mlUnit, featureDeclarations) ->
    mlUnit to FeatureListDescription(featureDeclarations)
  }
  val fieldAnalysis = ObjectEventField("analysis", { "Analytical data" }, ObjectDescription(analysis) )

  val fieldsFeatures = featuresDescriptions.entries.associate { (tier, tierFields) ->
    tier to ObjectEventField(tier.name, { "ML features of $tier" }, tierFields)
  }

  val fieldFeatures = ObjectEventField(
    "features",
    { "Feature of this tree node" },
    ObjectDescription(fieldsFeatures.values.toList())
  )

  // Description of the next tree level, built recursively from the lower levels
  val nested = if (lowerAnalysis.isEmpty()) {
    null
  }
  else {
    // The head of each lower list describes the direct children, so lowerFeatures needs at least
    // as many entries as lowerAnalysis, or first() throws.
    MLNodeObjectDescription(
      lowerFeatures.first(),
      lowerAnalysis.first(),
      lowerFeatures.drop(1),
      lowerAnalysis.drop(1)
    ).let { it to ObjectListEventField("nested", { "Children nodes" }, it) }
  }

  init {
    field(fieldFeatures)
    field(fieldAnalysis)
    // Fields are registered in the order features, analysis, nested.
    nested?.let { (_, nestedField) -> field(nestedField) }
  }

  fun buildObjectEventData(sessionStructure: MLLogsTree): ObjectEventData = ObjectEventData(buildEventPairs(sessionStructure))

  /**
   * Pairs are added as nested, then features, then analysis. Features is always emitted, even when
   * empty, while analysis is emitted only if present.
   */
  fun buildEventPairs(node: MLLogsTree): List<EventPair<*>> = buildList {
    // Each child is converted with the next level's description. With no deeper level, the node's
    // children are not logged.
    nested?.let { (description, field) ->
      add(
        field.with(
          node.children.map { children ->
            description.buildObjectEventData(children)
          }
        )
      )
    }

    buildList {
      // Units whose feature list is empty are omitted from the features object.
      node.features.forEach { (unit, features) ->
        if (features.isNotEmpty()) {
          // getValue throws if the node holds features for a unit absent from the constructor's
          // map.
          val objectEventField = fieldsFeatures.getValue(unit)
          val unitFields = featuresDescriptions.getValue(unit)
          val objectEventData = unitFields.buildObjectEventData(features)
          add(objectEventField.with(objectEventData))
        }
      }
    }.let { add(fieldFeatures.with(ObjectEventData(it))) }

    if (node.analysis.isNotEmpty()) {
      add(fieldAnalysis.with(ObjectEventData(node.analysis)))
    }
  }
}
