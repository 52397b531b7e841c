/*
 * Runs each submitted task synchronously on the caller's thread; one volatile flag serves as both
 * shutdown and termination state, after which execute throws.
 */
package com.jetbrains.ml.api.model

import java.util.Collections
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit

internal class DirectExecutorService : AbstractExecutorService() {

  /**
   * Volatile so a shutdown on one thread is seen by execute on another.
   */
  @Volatile
  private var terminated = false

  override fun execute(command: Runnable) =
    if (isShutdown)
      throw IllegalStateException("Cannot execute command, executor has been shut down")
    else
      command.run()

  override fun isShutdown(): Boolean = terminated

  override fun shutdown() {
    // everything happens on the caller thread, so there is nothing to shutdown
    terminated = true
  }

  override fun shutdownNow(): MutableList<Runnable> {
    shutdown()
    return Collections.emptyList()
  }

  override fun isTerminated(): Boolean = terminated

  /**
   * Returns at once without waiting, since no task outlives its execute call.
   */
  override fun awaitTermination(timeout: Long, unit: TimeUnit) = terminated
}
