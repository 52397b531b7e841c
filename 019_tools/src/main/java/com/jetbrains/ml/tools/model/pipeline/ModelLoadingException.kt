/*
 * Exception whose nullable message and cause go straight to Exception.
 */
package com.jetbrains.ml.tools.model.pipeline

class ModelLoadingException(message: String?, cause: Throwable?) : Exception(message, cause)
