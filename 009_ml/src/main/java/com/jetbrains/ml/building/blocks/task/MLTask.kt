/*
 * Describes a machine learning task as a list of feature tree levels, and controls the single
 * lifetime during which feature trees can be built for it. The constructor runs each level's setup
 * block against its own level unit, turns the results into schemas, and hands their storages to a
 * FeatureStoragesManager. A caller gets a Lifetime from startLifetime, builds trees with
 * newMLFeaturesTree, and must call finish before another lifetime can start. The lifetime field
 * and the shared lock tie these steps together.
 */
package com.jetbrains.ml.building.blocks.task

import com.jetbrains.ml.building.blocks.unit.unitsMapOf
import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.MLUnitInstance
import com.jetbrains.ml.features.api.feature.FeatureDeclaration
import com.jetbrains.ml.features.api.feature.FeatureFilterMap
import com.jetbrains.ml.features.api.logs.requireFusFieldStyle
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random

/**
 * Defines a general Machine Learning task based on FUS features.
 * Holds the static information of this task, such as the units used and the features schema,
 * needed to build and employ [MLSession]s.
 */
open class MLTask(
  private val id: String,
  treeFeaturesPerLevel: List<MLFeaturesTreeSchemaSetup.() -> Unit>,
  randomSeed: Long = 1L,
) {
  internal val schema: List<MLFeaturesTreeSchema>
  private val levelUnits: List<MLUnit<*>>
  /**
   * The generator is seeded, so every task instance with the same seed produces the same sequence
   * of session ids.
   */
  private val sessionIdGenerator = Random(randomSeed)
  private val lock = ReentrantLock()
  /**
   * This field is non-null exactly while a Lifetime is active, and it blocks a second lifetime
   * from starting.
   */
  private var lifetime: Lifetime? = null
  internal val storagesManager: FeatureStoragesManager

  init {
    // Level i gets its own unit named level_i, so three levels give level_0, level_1 and level_2.
    val levelUnit = List(treeFeaturesPerLevel.size) { MLUnit<Unit>("level_$it") }
    schema = treeFeaturesPerLevel.mapIndexed { index, configureLevel ->
      val build = MLFeaturesTreeSchemaSetup(levelUnit[index])
      configureLevel(build)
      build.buildSchema()
    }
    levelUnits = schema.flatMap { it.units }

    storagesManager = FeatureStoragesManager(schema.map(MLFeaturesTreeSchema::storages))

    // This check runs after the schema is built, so an empty list first produces an empty schema
    // and then fails here.
    require(treeFeaturesPerLevel.isNotEmpty()) {
      "ML task must contain at least one level"
    }
    MLUnitInstance.requireNoDuplicates(levelUnits) {
      "In the levels of task $id there are duplicated ML units"
    }
    requireFusFieldStyle(id) {
      "ML task id '$id'"
    }
  }

  open fun onLifetimeStarted() {
  }

  open fun onLifetimeFinished() {
  }

  val treeFeatures: List<Map<MLUnit<*>, List<FeatureDeclaration<*>>>>
    get() = lock.withLock {
      schema.map { it.featureDeclarations }
    }

  /**
   * The Lifetime constructor runs inside this lock, so its check and assignment of lifetime cannot
   * interleave with another startLifetime call.
   */
  fun startLifetime(): Lifetime = lock.withLock {
    Lifetime()
  }

  inner class Lifetime {
    private var finished = false

    init {
      require(lifetime == null) {
        "The ML task lifetime has been already started"
      }
      lifetime = this
      storagesManager.activateSharedFeatures()
      onLifetimeStarted()
    }

    fun newMLFeaturesTree(vararg units: MLUnitInstance<*>) = newMLFeaturesTree(null, null, *units)

    fun newMLFeaturesTree(
      customSessionId: Long?,
      featureFilters: FeatureFilterMap?,
      vararg units: MLUnitInstance<*>,
    ) = lock.withLock {
      require(!finished)
      // Without a custom id, each tree takes the next value from the seeded generator.
      val sessionId = customSessionId ?: sessionIdGenerator.nextLong()
      val featureFilters = featureFilters ?: FeatureFilterMap.EVERYTHING
      val session = MLSession(this@MLTask, sessionId, featureFilters)
      MLFeaturesTree(session, unitsMapOf(units.toList()), emptyList())
    }

    /**
     * Runs the finish hook before shared features are deactivated, then clears lifetime so
     * startLifetime can succeed again; calling finish twice on one Lifetime fails the require.
     */
    fun finish() = lock.withLock {
      require(!finished) {
        "ML task's '$id' lifetime has already been finished"
      }
      this@MLTask.onLifetimeFinished()
      this@MLTask.storagesManager.deactivateSharedFeatures()
      this@MLTask.lifetime = null
      finished = true
    }
  }

  override fun toString() = "MLTask{$id}"
}
