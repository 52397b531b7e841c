package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair

/**
 * A contract defining which event fields must be produced by evaluation.
 */
interface EventFieldsDeclarator {
  /**
   * Specifies which fields must be created.
   */
  fun getDeclaration(): List<EventField<*>>

  /**
   * By default no declared field may be left unwritten.
   */
  fun getPolicy(): AnalysisComputationPolicy {
    return AnalysisComputationPolicy(false)
  }

  companion object {
    /**
     * Validates that eventFields match the fields declared by [getDeclaration].
     *
     * @throws IllegalArgumentException if any field was written multiple times.
     * @throws IllegalArgumentException if not all fields were written.
     */
    fun EventFieldsDeclarator.validateEventFields(eventFields: List<EventPair<*>>) {
      // throw an exception if fields were initialized more than once
      val names = eventFields.map { it.field.name }
      // Duplicates are counted by field name, so two distinct field objects sharing a name also
      // fail; names [x, y, x] give {x}.
      val duplicatedFields: Set<String> = names.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
      require(duplicatedFields.isEmpty()) { "These fields of $this were written more than once: ${duplicatedFields.toSet()}" }

      // throw an exception if some declared fields were not initialized
      val declaration = getDeclaration()
      // Compared by field object rather than name; written fields that were never declared are not
      // reported.
      val missingFields = declaration.minus(eventFields.map { it.field }.toSet())
      require(missingFields.isEmpty() || getPolicy().tolerateMissing) {
        ("Declarator $this of fields ${declaration.map { it.name }} does not tolerate any missing fields. But some fields were not written: ${missingFields.map { it.name }.toSet()}")
      }
    }

    /**
     * Unlike the interface default, this policy tolerates missing fields unless told otherwise.
     */
    fun ofFields(
      eventFields: List<EventField<*>>,
      policy: AnalysisComputationPolicy = AnalysisComputationPolicy(true)
    ): EventFieldsDeclarator {
      return object : EventFieldsDeclarator {
        override fun getDeclaration(): List<EventField<*>> {
          return eventFields
        }

        override fun getPolicy(): AnalysisComputationPolicy {
          return policy
        }
      }
    }
  }
}
