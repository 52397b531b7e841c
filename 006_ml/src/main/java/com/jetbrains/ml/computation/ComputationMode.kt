/*
 * Chooses between computing on the calling thread and computing in the background with a maximum
 * timeout.
 */
package com.jetbrains.ml.computation

import kotlin.time.Duration

sealed interface ComputationMode {
  data object ThisThread : ComputationMode

  class Background(val maxTimeout: Duration) : ComputationMode
}
