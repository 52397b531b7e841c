package com.jetbrains.ml.api.logs

/**
 * A string field whose value is one of [possibleValues].
 */
class StringEventField(
  override val name: String,
  override val lazyDescription: (() -> String)?,
  val possibleValues: List<String>,
) : EventField<String>()
