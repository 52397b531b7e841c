/*
 * Validates a task's unit levels when the builder is constructed, then turns a caller's
 * configurator lambda into an MLTask, either with a model provider or with the mock model. Each
 * build call creates a fresh parameter object, runs the configurator on it, validates it and
 * builds a logger provider. It then resolves unit sights, either by checking a caller-supplied map
 * or by deducing one from the platform's feature providers. The parameter classes are inner
 * classes, so they read the builder's taskLevels, taskId and taskExecutor directly, and analysers
 * that are FeedbackReceivers get that executor as soon as they are registered.
 */
package com.jetbrains.ml

import com.jetbrains.ml.analysis.FeedbackReceiver
import com.jetbrains.ml.analysis.MLTaskAnalyserTyped
import com.jetbrains.ml.analysis.MLTreeAnalyserTyped
import com.jetbrains.ml.feature.FeatureFilter
import com.jetbrains.ml.feature.computation.FeaturesComputationMoment
import com.jetbrains.ml.logs.EntireSessionLoggerProvider
import com.jetbrains.ml.logs.MLLogFilterTyped
import com.jetbrains.ml.logs.MLSessionLoggerProvider
import com.jetbrains.ml.logs.SessionAsMultipleEventsLoggerProvider
import com.jetbrains.ml.logs.filtering
import com.jetbrains.ml.logs.schema.requireFusFieldStyle
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.model.MLModelProvider
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * A unit's depth is the index of the level in taskLevels that contains it, and sight rules compare
 * those indices.
 */
open class MLTaskBuilder(
  private val taskId: String,
  private val taskLevels: List<Set<MLUnit<*>>>,
  private val platform: MLApiPlatform,
  private val taskExecutor: MLApiTaskExecutor
) {
  companion object {
    /**
     * @exception IllegalArgumentException Thrown when some units are duplicated in these taskLevels
     */
    fun List<Set<MLUnit<*>>>.requireNoDuplicates() {
      val maybeWithDuplicates = this.flatten()
      val withoutDuplicates = maybeWithDuplicates.toSet()

      // For example, levels [{A,B},{B}] flatten to [A,B,B], so B counts 2 and is reported; each
      // distinct unit rescans the whole flattened list.
      val duplicates = withoutDuplicates.filter { unit -> maybeWithDuplicates.count { it == unit } > 1 }

      if (duplicates.isNotEmpty()) {
        throw IllegalArgumentException(
          """
          Passed ML units with duplicates on some levels. You are not allowed to put an ML unit to different units of a task.
          Duplicates: $duplicates
        """.trimIndent()
        )
      }
    }
  }

  /**
   * Declared before init, so it is already built when the checks run; only deduceUnitsSights
   * writes to it.
   */
  private val systemLogger = platform.systemLoggerBuilder.build("MLTaskBuilder($taskId)")

  /**
   * A builder can only exist with duplicate-free levels, which is what lets getDepth treat a unit
   * as having a single depth.
   */
  init {
    taskLevels.requireNoDuplicates()
    taskId.requireFusFieldStyle { "ML task id '$taskId'" }
  }

  /**
   * A null breakUpFusEvents means the caller did not set it, which validateLoggerState relies on;
   * it becomes false only when the default logger is built. A null unitsSights means the sights
   * are deduced.
   */
  open inner class CommonParameters(
    var breakUpFusEvents: Boolean? = null,
    var ignore: Map<MLUnit<*>, FeatureFilter> = mapOf(),
    var precompute: Collection<FeaturesComputationMoment<*>> = listOf(),
    var unitsSights: Map<MLUnit<*>, Set<MLUnit<*>>>? = null,
    var maxAnalysisDuration: Duration = 5.seconds
  ) {
    /**
     * Untyped analysers; buildWithMLModel places them ahead of the typed ones in the task's lists.
     */
    internal var mlTreeAnalysers = mutableListOf<MLTreeAnalyserTyped<MLModel<*>, Any>>()
    internal var mlTaskAnalysers = mutableListOf<MLTaskAnalyserTyped<MLModel<*>, Any>>()

    /**
     * The executor is injected at registration, before the MLTask exists.
     */
    fun analysis(mlTaskAnalyser: MLTaskAnalyserTyped<MLModel<*>, Any>) {
      if (mlTaskAnalyser is FeedbackReceiver) {
        mlTaskAnalyser.setTaskExecutor(taskExecutor)
      }
      mlTaskAnalysers.add(mlTaskAnalyser)
    }

    fun analysis(mlTreeAnalyser: MLTreeAnalyserTyped<MLModel<*>, Any>) {
      if (mlTreeAnalyser is FeedbackReceiver) {
        mlTreeAnalyser.setTaskExecutor(taskExecutor)
      }
      mlTreeAnalysers.add(mlTreeAnalyser)
    }

    /**
     * @exception IllegalArgumentException
     */
    internal open fun validate() {
      // Every ignore key must be a unit of this task; for example, ignoring unit C when the levels
      // hold only A and B fails and reports {C} as redundant.
      val taskUnits = taskLevels.flatten().toSet()
      if (!taskUnits.containsAll(ignore.keys)) {
        throw IllegalArgumentException(
          """
        Some ignored features' ML units are not present in the ML task $taskId
        
        Redundant: ${ignore.keys - taskUnits}
      """.trimIndent()
        )
      }

      // Each precompute moment must target a unit of this task, and the error lists only the
      // moments that do not.
      val precomputeUnits = precompute.map { it.targetUnit }
      if (!taskUnits.containsAll(precomputeUnits)) {
        val uselessMoments = precompute.filter { it.targetUnit !in taskUnits }
        throw IllegalArgumentException(
          """
          There are some moments that do not compute features for the moments used by ML task $taskId.
          Useless computation moments: $uselessMoments
          Task units: $taskUnits
        """.trimIndent()
        )
      }
    }
  }

  open inner class NoModelParameters(
    var logger: MLSessionLoggerProvider<Any>? = null,
    var logFilter: MLLogFilterTyped<Any>? = MLLogFilterTyped.ONLY_WITHOUT_EXCEPTIONS,
  ) : CommonParameters() {
    /**
     * Adds the logger rule on top of the common checks: breakUpFusEvents and a custom logger
     * cannot both be set.
     */
    override fun validate() {
      super.validate()
      validateLoggerState(breakUpFusEvents, logger == null)
    }
  }

  open inner class WithModelParameters<M : MLModel<P>, P : Any>(
    var logger: MLSessionLoggerProvider<in P>? = null,
    var logFilter: MLLogFilterTyped<in P>? = MLLogFilterTyped.ONLY_WITHOUT_EXCEPTIONS,
  ) : CommonParameters() {
    /**
     * Typed analysers keep the model and prediction types, and they are appended after the untyped
     * ones when the task is built.
     */
    internal var mlTaskAnalysersTyped = mutableListOf<MLTaskAnalyserTyped<M, P>>()
    internal var mlTreeAnalysersTyped = mutableListOf<MLTreeAnalyserTyped<M, P>>()

    fun analysisTyped(mlTaskAnalyser: MLTaskAnalyserTyped<M, P>) {
      if (mlTaskAnalyser is FeedbackReceiver) {
        mlTaskAnalyser.setTaskExecutor(taskExecutor)
      }
      mlTaskAnalysersTyped.add(mlTaskAnalyser)
    }

    fun analysisTyped(mlTreeAnalyser: MLTreeAnalyserTyped<M, P>) {
      if (mlTreeAnalyser is FeedbackReceiver) {
        mlTreeAnalyser.setTaskExecutor(taskExecutor)
      }
      mlTreeAnalysersTyped.add(mlTreeAnalyser)
    }

    override fun validate() {
      super.validate()
      validateLoggerState(breakUpFusEvents, logger == null)
    }
  }

  /**
   * @exception IllegalArgumentException
   */
  fun buildWithoutMLModel(configurator: NoModelParameters.() -> Unit): MLTask<MockMLModel, Unit> {
    // The configurator must run before validate so the checks see the caller's settings; Unit is
    // the prediction class because no model predicts anything.
    val parameters = NoModelParameters()
    parameters.configurator()
    parameters.validate()

    val mlLoggerProvider = buildLoggerProvider(
      taskId,
      Unit::class.java,
      parameters.breakUpFusEvents,
      parameters.logger,
      parameters.logFilter
    )

    // A supplied unitsSights map is validated and used as given; otherwise sights are deduced from
    // feature providers.
    return MLTask(
      taskId,
      taskLevels,
      mlLoggerProvider,
      MockMLModel.PROVIDER,
      parameters.ignore,
      parameters.precompute,
      parameters.mlTaskAnalysers,
      parameters.mlTreeAnalysers,
      platform,
      parameters.unitsSights?.let {
        validateUnitsSights(it)
        it
      } ?: deduceUnitsSights(),
      taskExecutor,
      parameters.maxAnalysisDuration
    )
  }

  /**
   * @exception IllegalArgumentException
   */
  fun <M : MLModel<P>, P : Any> buildWithMLModel(mlModelProvider: MLModelProvider<out M, P>, configurator: WithModelParameters<M, P>.() -> Unit): MLTask<M, P> {
    val parameters = WithModelParameters<M, P>()
    parameters.configurator()
    parameters.validate()

    // The prediction class comes from the model provider, so the default logger matches the
    // model's output type.
    val mlLoggerProvider = buildLoggerProvider(
      taskId,
      mlModelProvider.predictionClass,
      parameters.breakUpFusEvents,
      parameters.logger,
      parameters.logFilter
    )

    return MLTask(
      taskId,
      taskLevels,
      mlLoggerProvider,
      mlModelProvider,
      parameters.ignore,
      parameters.precompute,
      parameters.mlTaskAnalysers + parameters.mlTaskAnalysersTyped,
      parameters.mlTreeAnalysers + parameters.mlTreeAnalysersTyped,
      platform,
      parameters.unitsSights?.let {
        validateUnitsSights(it)
        it
      } ?: deduceUnitsSights(),
      taskExecutor,
      parameters.maxAnalysisDuration
    )
  }

  /**
   * @exception IllegalArgumentException
   */
  private fun validateUnitsSights(unitsSights: Map<MLUnit<*>, Set<MLUnit<*>>>) {
    // Each key and every unit in its sight must belong to the task, and a sight unit may not be
    // deeper than its key. With levels [{A},{B}], A has depth 0 and B has depth 1, so A→{B} is
    // rejected while B→{A} is accepted. An empty map passes.
    for ((unit, sight) in unitsSights) {
      val unitDepth = getDepth(unit)

      if (unitDepth == -1) {
        throw IllegalArgumentException("Unit $unit may not have any sight, as it does not make a part of this ML task: $taskId")
      }

      for (unitInSight in sight) {
        val unitInSightDepth = getDepth(unitInSight)
        if (unitInSightDepth == -1) {
          throw IllegalArgumentException("Unit $unitInSight may not be a part of an ML unit's sight in this ML task $taskId, because it does not make a part of it")
        }
        if (unitInSightDepth > unitDepth) {
          throw IllegalArgumentException("Unit $unit may not have $unitInSight in its sight, because in this ML task $taskId it is located on a deeper level")
        }
      }
    }
  }

  private fun deduceUnitsSights(): Map<MLUnit<*>, Set<MLUnit<*>>> {
    val taskUnits = taskLevels.flatten().toSet()
    // Every task unit starts with an empty sight, so getValue below cannot miss, and units with no
    // providers keep an empty set.
    val unitsSights = taskUnits.associateWith { mutableSetOf<MLUnit<*>>() }

    for ((levelDepth, levelUnits) in taskLevels.withIndex()) {
      for (levelUnit in levelUnits) {
        for (levelUnitFeatureProvider in with(MLApiPlatform) { platform.getFeatureProvidersOfLevelUnit(levelUnit) }) {
          // Keeps only the provider's required units that belong to this task, excluding the unit
          // itself.
          val providerRequirementsFromThisTask =
            (levelUnitFeatureProvider.requiredUnits.toSet() intersect taskUnits) - levelUnit

          // A provider needing any deeper unit is skipped as a whole and contributes nothing. With
          // levels [{A},{B}], a provider of A requiring B is skipped, while a provider of B
          // requiring A adds A to B's sight.
          if (providerRequirementsFromThisTask.any { getDepth(it) > levelDepth }) {
            systemLogger.debug(MLTaskBuilderDeduceUnitsSightsClosure2(levelUnitFeatureProvider))
            continue
          }

          unitsSights.getValue(levelUnit).addAll(providerRequirementsFromThisTask)
        }
      }
    }

    systemLogger.debug(MLTaskBuilderDeduceUnitsSightsClosure3(unitsSights))

    return unitsSights
  }

  /**
   * Returns -1 when the unit is in no level, which both validators treat as "not part of this
   * task".
   */
  private fun getDepth(unit: MLUnit<*>): Int = taskLevels.indexOfFirst { unit in it }

  /**
   * @exception IllegalArgumentException
   */
  private fun validateLoggerState(breakUpFusEvents: Boolean?, customLoggerIsAbsent: Boolean) {
    // Fails only when both are set; setting either one alone, or neither, passes.
    if (breakUpFusEvents != null && !customLoggerIsAbsent) {
      throw IllegalArgumentException(
        """
          Can't set both 'breakUpFusEvents' and 'untypedCustomLogger' parameters at the same time.
          'breakUpFusEvents' implies a specific logger, and you're trying to overwrite it with a custom one.

          !!! Solution: if you want to build a more complex logger using the existing loggers, you can inherit from
              ${EntireSessionLoggerProvider::class.java.name},
              or from ${SessionAsMultipleEventsLoggerProvider::class.java}.
        """.trimIndent()
      )
    }
  }

  private fun <P : Any> buildLoggerProvider(
    taskId: String,
    predictionClass: Class<P>,
    breakUpFusEvents: Boolean?,
    customLogger: MLSessionLoggerProvider<in P>?,
    filter: MLLogFilterTyped<in P>?,
  ): MLSessionLoggerProvider<P> {
    // A custom logger takes precedence. Because logFilter defaults to ONLY_WITHOUT_EXCEPTIONS, the
    // provider is wrapped unless the caller sets the filter to null.
    val provider = customLogger ?: (MLSessionLoggerProvider.tryBuildDefault(taskId, predictionClass, breakUpFusEvents ?: false))
    return if (filter != null) provider.filtering(filter) else provider
  }
}
