/*
 * Holds an ML logs tree's per-level layout: for each level, the features declared per unit and the
 * analysis fields.
 */
package com.jetbrains.ml.building.blocks.logs

import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import com.jetbrains.ml.features.api.logs.EventField
import kotlin.text.trimIndent

class MLLogsSchema(val treeFeatures: List<Map<MLUnit<*>, List<FeatureDeclaration<*>>>>,
                   val treeAnalysisFields: List<List<EventField<*>>>)
{
  init {
    // Index i of both lists describes the same level, so a schema with 3 feature levels and 2
    // analysis levels fails with IllegalArgumentException.
    require(treeAnalysisFields.size == treeFeatures.size) {
      """
        Number of levels in ML tree's features must be the same as the number of levels in analysis.
        Currently, the ML features tree has ${treeFeatures.size} level(s), but the number of levels is ${treeAnalysisFields.size}.
      """.trimIndent()
    }
  }
}
