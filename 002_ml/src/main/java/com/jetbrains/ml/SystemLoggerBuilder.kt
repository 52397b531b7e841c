/*
 * Creates SystemLogger instances named either by a class or a string.
 */
package com.jetbrains.ml

interface SystemLoggerBuilder {
  fun build(clazz: Class<*>) : SystemLogger
  fun build(name: String) : SystemLogger
}
