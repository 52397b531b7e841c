/*
 * Signals that a model is still loading or that waiting for it timed out.
 */
package com.jetbrains.ml.tools.model

class MLModelNotReady(cause: Throwable?) : Exception(cause)
