/*
 * Logging contract taking messages as lambdas and errors as throwables.
 */
package com.jetbrains.ml

interface SystemLogger {
  fun info(data: () -> String)
  fun warn(data: () -> String)
  fun debug(data: () -> String)
  fun error(e: Throwable)
}
