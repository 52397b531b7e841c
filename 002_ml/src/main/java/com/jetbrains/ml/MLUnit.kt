/*
 * Names a kind of described object and wraps its instances as MLUnitInstance values.
 */
package com.jetbrains.ml

import com.jetbrains.ml.logs.requireFusFieldStyle

class MLUnit<T : Any>(val name: String) {
  init {
    requireFusFieldStyle(name) { "ML unit's name '$name'" }
  }

  override fun toString(): String = name

  /**
   * The instance itself becomes the discriminator.
   */
  fun with(instance: T) = MLUnitInstance(this, instance)

  fun with(instance: T, discriminator: Any) = MLUnitInstance(this, instance, discriminator)
}
