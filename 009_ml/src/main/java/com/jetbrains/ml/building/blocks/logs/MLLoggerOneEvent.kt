/*
 * Logs a whole ML tree as one event that carries a session ID field and a single object field
 * holding the tree. At construction it builds the tree's object description from the schema and
 * registers the event with both fields, so the schema is fixed for this logger's lifetime. Each
 * logMLTree call then sends exactly one event.
 */
package com.jetbrains.ml.building.blocks.logs

import com.jetbrains.ml.features.api.logs.LongEventField
import com.jetbrains.ml.features.api.logs.ObjectEventField

class MLLoggerOneEvent(fusEventName: String, fusEventRegister: FusEventRegister, override val schema: MLLogsSchema): MLLogger {
  /**
   * The first schema level is passed on its own and the remaining levels as separate lists;
   * first() throws NoSuchElementException if the schema has no levels.
   */
  private val treeObjectDescription = MLNodeObjectDescription(
    schema.treeFeatures.first(), schema.treeAnalysisFields.first(), schema.treeFeatures.drop(1), schema.treeAnalysisFields.drop(1)
  )

  private val fieldSessionId: LongEventField = LongEventField("session_id") { "Unique ID of the ML session" }
  private val fieldSessionStructure: ObjectEventField = ObjectEventField("tree", { "ML tree" }, treeObjectDescription)
  private val fusEventLogger: FusEventLogger = fusEventRegister.registerEvent(fusEventName, listOf(
    fieldSessionId, fieldSessionStructure
  ))

  override suspend fun logMLTree(sessionId: Long,
                                 tree: MLLogsTree) {
    fusEventLogger.log(buildList {
      this += fieldSessionId with sessionId
      // The tree is converted by the same description the event was registered with.
      this += fieldSessionStructure with treeObjectDescription.buildObjectEventData(tree)
    })
  }
}
