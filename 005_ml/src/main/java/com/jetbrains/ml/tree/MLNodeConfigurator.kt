/*
 * Gathers everything one node of an ML level tree produces: features per unit, runtime-analysis
 * event pairs and free-form context, all checked against the level's MLTaskLevel schema.
 * Construction checks that the passed units match the schema exactly and seeds feature storage
 * from the schema's storages. Callers then add local, precomputed or provided features, analysis
 * and context in any order. buildRuntimeData runs last and validates the collected analysis
 * against its declarators before bundling the state into MLNodeRuntimeData.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.analysis.EventFieldsDeclarator
import com.jetbrains.ml.analysis.EventFieldsDeclarator.Companion.validateEventFields
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.FeatureDeclarator
import com.jetbrains.ml.feature.FeatureFilterMap
import com.jetbrains.ml.feature.service.MLProvidedFeaturesService
import com.jetbrains.ml.feature.service.MLSharedFeaturesService
import com.jetbrains.ml.feature.storage.ExistingFeaturesPolicy
import com.jetbrains.ml.feature.storage.MLLocalFeatureStorage
import com.jetbrains.ml.logs.EventPair
import com.jetbrains.ml.platform.MLTaskExecutor
import com.jetbrains.ml.task.MLTaskLevel
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Collects features, runtime analysis and context of a single node of an ML level tree.
 */
class MLNodeConfigurator(
  filters: FeatureFilterMap,
  providedFeaturesService: MLProvidedFeaturesService,
  levelFeaturesDeclarators: FeatureDeclarator<*>,
  private val runtimeAnalysisDeclarators: Map<MLUnit<*>, Collection<EventFieldsDeclarator>>,
  storageSubscription: MLSharedFeaturesService.Subscription?,
  internal val units: MLUnitsMap,
  private val nodeMLUnit: MLUnit<*>,
  private val schema: MLTaskLevel,
  private val taskExecutor: MLTaskExecutor,
) {
  /**
   * Built with a single-element list because the level has exactly one FeatureDeclarator.
   */
  val features: MLLocalFeatureStorage = MLLocalFeatureStorage(
    filters,
    providedFeaturesService,
    listOf(levelFeaturesDeclarators),
    storageSubscription,
  )

  /**
   * Runtime analysis [EventPair]s per unit, in the order they were added.
   */
  private val analysis = mutableMapOf<MLUnit<*>, MutableList<EventPair<*>>>()
  /**
   * Keyed by caller-chosen strings; a repeated key replaces the earlier value.
   */
  private val context = mutableMapOf<String, Any>()

  init {
    // Together with the next check, this demands that the passed units and the schema's units are
    // the same set; a missing unit fails here, and an extra one fails below.
    require(units.units.containsAll(schema.units)) {
      """
        This level's declared schema does not correspond to the passed units.
        Passed:   ${units.units}
        Declared: ${schema.reportUnits()}
        Missing:  ${schema.units - units.units}

      """.trimIndent()
    }
    require(schema.units.containsAll(units.units)) {
      """
        This level's declared schema does not correspond to the passed units.
        Passed:    ${units.units}
        Declared:  ${schema.reportUnits()}
        Redundant: ${units.units - schema.units}

      """.trimIndent()
    }
    // Each storage named by the schema is copied in under ASSERT_EMPTY, so that unit must not
    // already hold features in this freshly created storage.
    for (storageName in schema.storages) {
      val storedInstance = units.getMLUnitInstance(storageName)
      features.putFeaturesFromStorage(storedInstance, ExistingFeaturesPolicy.ASSERT_EMPTY)
    }
  }

  /**
   * Collects features for the node's [MLUnit].
   */
  fun features(features: Collection<Feature>): Unit = features(nodeMLUnit, features)

  /**
   * Collects features for the passed [MLUnit].
   */
  fun <T> features(unit: MLUnit<T>, features: Collection<Feature>) {
    // EXTEND lets repeated calls for the same unit add to its features rather than fail.
    this.features.putLocalFeatures(units.getMLUnitInstance(unit), features, ExistingFeaturesPolicy.EXTEND)
  }

  /**
   * Evaluates all **declared** provided feature bindings to the registered [Feature]s with the
   * [ExistingFeaturesPolicy]`.EXTEND`.
   * Provided features can also be computed per unit via [providedFeaturesSuspending] with the respective unit.
   */
  suspend fun providedFeaturesSuspending() {
    // Launches one computation per provided unit concurrently; coroutineScope returns only after
    // all finish, and a failure cancels the others and is rethrown.
    coroutineScope {
      schema.provided.map { unit ->
        async { providedFeaturesSuspending(unit) }
      }.forEach { it.await() }
    }
  }

  /**
   * Blocking variant of [providedFeaturesSuspending] for all declared provided units.
   */
  fun providedFeaturesBlocking() {
    // All background tasks are started first, then each is awaited in turn at LOW priority, so the
    // units are still computed concurrently.
    schema.provided.map { unit ->
      taskExecutor.background {
        features.computeAndPutProvidedFeatures(
          units.getMLUnitInstance(unit),
          ExistingFeaturesPolicy.EXTEND
        )
      }
    }.forEach { taskExecutor.completeInBackgroundBlocking(MLTaskExecutor.TaskPriority.LOW, null) { it.await() } }
  }

  /**
   * Computes the provided features of the passed [MLUnit] and adds them with
   * [ExistingFeaturesPolicy]`.EXTEND`.
   */
  suspend fun <T> providedFeaturesSuspending(unit: MLUnit<T>) {
    features.computeAndPutProvidedFeatures(units.getMLUnitInstance(unit), ExistingFeaturesPolicy.EXTEND)
  }

  fun <T> providedFeaturesBlocking(unit: MLUnit<T>) {
    // Computes a single unit and blocks until done, at HIGH priority.
    taskExecutor.completeInBackgroundBlocking(MLTaskExecutor.TaskPriority.HIGH, null) {
      features.computeAndPutProvidedFeatures(units.getMLUnitInstance(unit), ExistingFeaturesPolicy.EXTEND)
    }
  }

  fun <T> precomputedProvidedFeatures(unit: MLUnit<T>, features: Collection<Feature>) {
    // For features computed elsewhere; they are added with EXTEND, like locally put ones.
    this.features.putPrecomputedProvidedFeatures(units.getMLUnitInstance(unit), features, ExistingFeaturesPolicy.EXTEND)
  }

  fun <T> runtimeAnalysis(unit: MLUnit<T>, eventPairs: List<EventPair<*>>) {
    // Appends in call order; repeated or duplicate pairs are all kept.
    analysis.getOrPut(unit) { mutableListOf() }.addAll(eventPairs)
  }

  fun runtimeAnalysis(eventPairs: List<EventPair<*>>) {
    runtimeAnalysis(nodeMLUnit, eventPairs)
  }

  fun context(key: String, value: Any) {
    context[key] = value
  }

  internal fun buildRuntimeData(): MLNodeRuntimeData {
    val destination = mutableMapOf<MLUnit<*>, List<EventPair<*>>>()
    runtimeAnalysisDeclarators.forEach { (unit, declarators) ->
      val runtimeUnitAnalysis = analysis[unit].orEmpty()
      // Maps each declared field to its declarator; if two declarators declare the same field,
      // toMap keeps the later one.
      val declaratorOfField = declarators.flatMap { declarator -> declarator.declaration.map { it to declarator } }.toMap()
      // Pairs whose field no declarator declares land under the null key.
      val groupedRuntimeAnalysis = runtimeUnitAnalysis.groupBy { declaratorOfField[it.field] }
      // All the EventPairs have registered fields
      require(groupedRuntimeAnalysis[null].isNullOrEmpty())
      for ((declarator, events) in groupedRuntimeAnalysis) {
        // Only the null group is skipped, and the check above has already ensured it is empty.
        declarator ?: continue
        declarator.validateEventFields(events)
      }
      // A declared unit with no analysis gets an empty list; units that were analysed but have no
      // declarators are left out of the result.
      destination[unit] = runtimeUnitAnalysis
    }
    return MLNodeRuntimeData(context, units, features, destination)
  }
}
