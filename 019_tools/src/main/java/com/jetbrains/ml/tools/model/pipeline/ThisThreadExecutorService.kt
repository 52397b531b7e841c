/*
 * An executor that runs each task synchronously inside execute, so work submitted through it has
 * finished by the time the call returns. Shutting down only sets a flag, and execute rejects any
 * later call.
 */
package com.jetbrains.ml.tools.model.pipeline

import java.util.Collections
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit

/**
 * An [java.util.concurrent.ExecutorService] that runs every command directly on the calling thread.
 */
class ThisThreadExecutorService : AbstractExecutorService() {
  @Volatile
  private var terminated: Boolean = false

  override fun execute(command: Runnable) {
    if (isShutdown) throw IllegalStateException("Cannot execute command, executor has been shut down")
    command.run()
  }

  override fun isShutdown(): Boolean = terminated

  override fun shutdown() {
    terminated = true
  }

  /**
   * Tasks are never queued, so there is nothing pending to return.
   */
  override fun shutdownNow(): List<Runnable> {
    shutdown()
    return Collections.emptyList()
  }

  override fun isTerminated(): Boolean {
    return terminated
  }

  /**
   * Returns at once without waiting, since no task outlives its execute call.
   */
  override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
    return terminated
  }
}
