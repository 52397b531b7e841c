package com.jetbrains.ml.features.api

/**
 * Example of usage:
 *
 * ```
 * val builder: SystemLoggerBuilder = ...
 * val log = builder.build(SomeClass::class.java)
 *
 * val expensiveMessage = ...
 * log.info { expensiveMessage }
 * log.warn { "Something went wrong" }
 * log.debug { "Details" }
 * log.error(RuntimeException())
 * ```
 *
 */
interface SystemLogger {

  /**
   * Use it for successful actions, like a default configuration was applied because there were no value provided explicitly.
   */
  fun info(data: () -> String)

  /** Use it for situations which don't prevent workflow from running, but it would be great to address that somehow.
   * Add all required context: which action was taken, which values are mandatory, etc.
   */
  fun warn(data: () -> String)

  /**
   * Could be useful for locating problems.
   * Use debug in cases when it is hard to obtain a piece of info without substantial efforts.
   * Value provided to [debug] call should be human-readable.
   */
  fun debug(data: () -> String)

  /**
   * Use it for crucial errors and problems which could affect users.
   */
  fun error(e: Throwable)
}
