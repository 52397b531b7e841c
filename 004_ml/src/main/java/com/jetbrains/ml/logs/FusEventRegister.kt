/*
 * Creates event loggers and wires FUS logging for an ML task. registerLogging validates the
 * prefix, builds the feature declaration, and combines the field declarations from suspendable and
 * runtime analysers. It then creates a session logger that is given this register, and attaches a
 * logging listener to the platform under the task id.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.MLTask
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.requireFusFieldStyle
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.MLApiPlatform

interface FusEventRegister {
  fun registerEvent(name: String, eventFields: List<EventField<*>>): FusEventLogger

  /**
   * Register FUS logging for a particular [mlTask].
   * @param eventPrefix is the essential context part of the emitted FUS events
   */
  fun <M : MLModel<P>, P> registerLogging(mlTask: MLTask<M, P>, eventPrefix: String = mlTask.id): MLApiPlatform.ExtensionController {
    // This runs before any analyser, logger or listener is created.
    eventPrefix.requireFusFieldStyle { "event prefix for FUS logging of ${mlTask.id}" }
    val features = mlTask.buildFeaturesDeclaration()
    val suspendableSessionAnalyser: TaskParallelAnalyser<M, P> =
      mlTask.suspendableTaskAnalysers.createParallelAnalyser(mlTask.platform.systemLoggerBuilder)
    val suspendableTreeAnalyser = mlTask.suspendableTreeAnalysers.createParallelAnalyser()
    // Runtime tree fields are only concatenated per unit here. Any clash with suspendable tree
    // fields in the same unit surfaces in the merge below.
    val runtimeTreeAnalysis: Map<MLUnit<*>, List<EventField<*>>> = mlTask.runtimeTreeAnalysers.mapValues { it.value.flatMap { a -> a.declaration } }
    // Runtime session fields are checked among themselves here, and again together with the
    // suspendable session fields when the session logger is built.
    val runtimeSessionAnalysis = mlTask.runtimeSessionAnalysers.map { it.declaration }.flattenCheckingDuplicates()
    val sessionLogger = mlTask.mlLoggerProvider.createMLSessionLogger(
      eventPrefix, mlTask.id,
      basicEventFields = listOf(suspendableTreeAnalyser.declaration, runtimeTreeAnalysis).flattenCheckingDuplicates(),
      basicEventSessionFields = (suspendableSessionAnalyser.declaration + runtimeSessionAnalysis).requireNoDuplicates(),
      featuresData = features,
      fusEventRegister = this@FusEventRegister
    )
    val loggingListener = LoggingListener(sessionLogger, mlTask.id)
    // The returned controller is the caller's only handle to this listener registration.
    return mlTask.platform.addTaskListener(mlTask.id, loggingListener)
  }
}
