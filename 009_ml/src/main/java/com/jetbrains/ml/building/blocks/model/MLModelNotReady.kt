/*
 * Thrown when a requested model is still loading and waiting is off or has timed out.
 */
package com.jetbrains.ml.building.blocks.model

class MLModelNotReady(cause: Throwable?) : Exception(cause)
