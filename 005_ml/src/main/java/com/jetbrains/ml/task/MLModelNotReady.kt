/*
 * Signals that a requested model is still loading and may not be waited for, or that waiting for
 * it timed out.
 */
package com.jetbrains.ml.task

public class MLModelNotReady(cause: Throwable?) : Exception(cause)
