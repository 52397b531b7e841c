/*
 * Collects event pairs written during a session and checks each one against the declarator that
 * owns its field. At the end it validates the pairs and returns them once. A single lock guards
 * both calls, and after finalizeRuntimeAnalysis any further call fails.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.EventField
import com.jetbrains.ml.logs.EventPair
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class MLSessionRuntimeAnalysis(private val declarators: Collection<EventFieldsDeclarator>) {
  private val lock = ReentrantLock()
  private var stopped: Boolean = false

  /**
   * If two declarators declare the same field, toMap keeps the later one, so writes go to that
   * declarator.
   */
  private val declaratorOfField: Map<EventField<*>, EventFieldsDeclarator> =
    declarators
      .flatMap { declarator ->
        declarator.declaration.map { field -> field to declarator }
      }.toMap()

  private val collectedFieldsByDeclarator = mutableMapOf<EventFieldsDeclarator, MutableList<EventPair<*>>>()

  fun writeField(event: EventPair<*>): Boolean = lock.withLock {
    require(!stopped) {
      "ML session has already been finished, unable to write any analysis"
    }
    val fieldDeclarator = declaratorOfField[event.field]
    require(fieldDeclarator != null) {
      "This field ${event.field.name} is not registered by any declarator"
    }
    collectedFieldsByDeclarator.getOrPut(fieldDeclarator) { mutableListOf() }.add(event)
  }

  fun finalizeRuntimeAnalysis(): List<EventPair<*>> = lock.withLock {
    require(!stopped)
    stopped = true

    // Validate the fields written for each declarator
    for (declarator in declarators) {
      // A declarator with no writes is still validated, against an empty list.
      val writtenFields = collectedFieldsByDeclarator[declarator] ?: emptyList()
      EventFieldsDeclarator.validateEventFields(declarator, writtenFields)
    }
    collectedFieldsByDeclarator.values.flatten()
  }
}
