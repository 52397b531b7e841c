/*
 * Wraps another register so every event name it registers starts with the given prefix.
 */
package com.jetbrains.ml.building.blocks.logs

import com.jetbrains.ml.features.api.logs.EventField

private class PrefixAddingFusEventRegister(
  private val prefix: String,
  private val base: FusEventRegister
) : FusEventRegister {
  override fun registerEvent(name: String, eventFields: List<EventField<*>>): FusEventLogger =
    base.registerEvent(prefix + name, eventFields)
}
