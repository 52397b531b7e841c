/*
 * Combines several task analysers into one. For each session, it keeps the session analysers they
 * start and wraps them in a SessionParallelAnalyser. Its declaration concatenates their declared
 * fields.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.analysis.MLTaskAnalyserTyped
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.SystemLoggerBuilder
import com.jetbrains.ml.session.MLSessionInfo

class TaskParallelAnalyser<M : MLModel<out P>, P>(
  private val analysers: Collection<MLTaskAnalyserTyped<M, P>>,
  private val systemLoggerBuilder: SystemLoggerBuilder
) : MLTaskAnalyserTyped<M, P> {
  override fun startMLSessionAnalysis(sessionInfo: MLSessionInfo<M, P>): SessionParallelAnalyser<M, P>? {
    val analysers = analysers.mapNotNull { it.startMLSessionAnalysis(sessionInfo) }
    // Null when no analyser takes the session, so no empty wrapper runs.
    return if (analysers.isEmpty()) null else SessionParallelAnalyser(sessionInfo, analysers)
  }

  override val declaration: List<EventField<*>> = analysers.flatMap { it.declaration }
}
