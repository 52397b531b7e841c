/*
 * Creates SystemLogger instances named by a class or a string.
 */
package com.jetbrains.ml.features.api

/**
 * Builds [SystemLogger].
 */
interface SystemLoggerBuilder {
  fun build(clazz: Class<*>): SystemLogger

  fun build(name: String): SystemLogger
}
