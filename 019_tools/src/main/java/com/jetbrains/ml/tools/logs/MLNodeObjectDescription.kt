/*
 * Describes one level of a nested session-logging schema and recursively builds the level below
 * from the first entries of the lower lists. buildEventPairs walks an MLLogsTree along this
 * schema, turning each node's features, analysis and children into event pairs.
 */
package com.jetbrains.ml.tools.logs

import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.logs.EventField
import com.jetbrains.ml.api.logs.EventPair
import com.jetbrains.ml.api.logs.ObjectDescription
import com.jetbrains.ml.api.logs.ObjectEventData
import com.jetbrains.ml.api.logs.ObjectEventField
import com.jetbrains.ml.api.logs.ObjectListEventField

/**
 * The class described the structure of the node of the tree for nested session logging.
 * You can think about it as a type of the node of the tree.
 */
internal class MLNodeObjectDescription(
  features: List<FeatureDeclaration<*>>,
  analysis: List<EventField<*>>,
  lowerFeatures: List<List<FeatureDeclaration<*>>>,
  lowerAnalysis: List<List<EventField<*>>>,
) : ObjectDescription() {

  val featuresDescriptions = FeatureListDescription(features)

  val fieldAnalysis =
    ObjectEventField(
      "analysis",
      ObjectDescription(analysis),
      { "Results of the prediction." },
    )

  val fieldFeatures =
    ObjectEventField(
      "features",
      featuresDescriptions,
      { "Inputs used for the prediction." },
    )

  /**
   * Each level uses one entry from each lower list, and depth follows lowerAnalysis, so
   * lowerFeatures needs at least as many entries; two lower analysis lists give two nested levels.
   */
  val nested =
    if (lowerAnalysis.isEmpty()) {
      null
    } else {
      val description =
        MLNodeObjectDescription(
          lowerFeatures.first(),
          lowerAnalysis.first(),
          lowerFeatures.drop(1),
          lowerAnalysis.drop(1),
        )
      description to
        ObjectListEventField(
          "nested",
          { "Nested sessions." },
          description,
        )
    }

  /**
   * Fields are registered as features, analysis, then nested, which is only present below the
   * deepest level.
   */
  init {
    field(fieldFeatures)
    field(fieldAnalysis)
    nested?.let { field(it.second) }
  }

  fun buildObjectEventData(sessionStructure: MLLogsTree): ObjectEventData =
    ObjectEventData(buildEventPairs(sessionStructure))

  fun buildEventPairs(node: MLLogsTree): List<EventPair<*>> = buildList {
    // Children are encoded with the next level's description; at the deepest level they are
    // dropped.
    nested?.let { (description, field) ->
      add(field.with(node.children.map { description.buildObjectEventData(it) }))
    }
    add(fieldFeatures.with(featuresDescriptions.buildObjectEventData(node.features)))
    // Empty analysis is left out, but features are always added.
    if (node.analysis.isNotEmpty()) {
      add(fieldAnalysis.with(ObjectEventData(node.analysis)))
    }
  }
}
