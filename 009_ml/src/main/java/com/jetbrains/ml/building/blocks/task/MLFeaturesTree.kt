package com.jetbrains.ml.building.blocks.task

import com.jetbrains.ml.building.blocks.model.MLModel
import com.jetbrains.ml.building.blocks.unit.plus
import com.jetbrains.ml.building.blocks.unit.unitsMapOf
import com.jetbrains.ml.features.api.MLUnit
import com.jetbrains.ml.features.api.MLUnitInstance
import com.jetbrains.ml.features.api.MLUnitsMap
import com.jetbrains.ml.features.api.feature.Feature
import com.jetbrains.ml.features.api.feature.FeatureDeclarator
import com.jetbrains.ml.features.api.feature.FeatureFilter
import kotlinx.coroutines.coroutineScope

/**
 * This node contains its own identifier, features, and pointers to the following child nodes.
 *
 * Class object is bound to the session, which defines the version of the computational task.
 *
 * @param session - session which provides schema to assemble features.
 * @param realUnits - units which represent this node according to [MLTask].
 * @param upperNodes - prefix of the tree which leads to this node (root -> ... -> parent of this node).
 */
class MLFeaturesTree(
  private val session: MLSession,
  realUnits: MLUnitsMap,
  private val upperNodes: List<MLFeaturesTree>
) {


  /**
   * Depth equals the number of ancestors: the root has none and gets depth 0, its child 1, and so
   * on, which selects the schema of that level.
   */
  private val depth: Int = upperNodes.size
  private val schema: MLFeaturesTreeSchema = session.mlTask.schema[depth]

  /*
    Units known within this level and all levels up.
    Their values belong to the single entity.

    Examples:
    - Level 0: (Project, SourceSet).
    - Level 1: (+File).
    - Level 2: (+Class, +Method).
    - Level 3: (+Expression, +Type).
   */
  val units = realUnits + schema.levelUnit.with(Unit)

  init {
    // Every unit the schema declares for this level must be present, and no other, or construction
    // fails.
    require(units.units == schema.units) {
      """
        This level's declared schema does not correspond to the passed units.
        Passed:    ${units.units}
        Declared:  ${schema.reportUnits()}
        Missing:   ${schema.units - units.units}
        Redundant: ${units.units - schema.units}

      """.trimIndent()
    }
  }

  val context = mutableMapOf<String, Any>()

  private val featuresOfTree = mutableListOf<Feature>()
  private val featuresFromProviders =
    schema.unitsOfProviders.associateWith { mutableListOf<Feature>() }.toMutableMap()

  /**
   * All children of this node (if node's schema implies a tree-like structure).
   */
  val children = mutableListOf<MLFeaturesTree>()

  /**
   * Id of the session that this node belongs to.
   */
  val sessionId = session.id

  val features: Map<MLUnit<*>, List<Feature>>
    get() {
      // The level unit always has an entry, even when nothing was put. A unit in both storages and
      // providers ends with the provider list, since the later map wins in `+`.
      val featuresOfLevelsAndProviders = mapOf(
          schema.levelUnit to FeatureDeclarator.selectFeatureList(
            schema.levelFeaturesDeclarator,
            featuresOfTree,
            session.featureFilters[schema.levelUnit],
            isTraining = true
          )
        ) + featuresFromStorages + featuresFromProviders
      return featuresOfLevelsAndProviders
    }

  fun putFeatures(features: Collection<Feature>) {
    featuresOfTree.addAll(features)
  }

  fun putFeatures(vararg features: Feature) {
    putFeatures(features.toList())
  }

  suspend fun computeFeaturesFromProviders() {
    coroutineScope {
      // Only units that have providers are passed, so getValue below finds a list for each
      // returned instance.
      schema.providers.computeFeatures(
            units.instances
              .filter { schema.unitsOfProviders.contains(it.unit) }
              .unitsMapOf(),
            session.featureFilters,
            isTraining = true
          )
          .forEach { (instance, features) ->
          featuresFromProviders.getValue(instance.unit) += features
        }
    }
  }

  suspend fun <T> computeFeaturesFromProviders(unit: MLUnit<T>) {
    val features = schema.providers.computeFeatures(
      units.getMLUnitInstance(unit),
      session.featureFilters[unit],
      isTraining = true
    )
    // getValue throws if the unit has no provider in this level's schema.
    featuresFromProviders.getValue(unit) += features
  }

  /**
   * Built during construction, so storage features are taken once, when the node is created, from
   * the subscription for this depth; later storage changes do not reach this node.
   */
  private val featuresFromStorages = run {
    val storagesSubscription = session.mlTask.storagesManager.getStoragesSubscription(depth)
    schema.storages.storages.map { it.unit }.associateWith { storageName ->
      storagesSubscription.peekFeatures(
        units.getMLUnitInstance(storageName),
        session.featureFilters[storageName],
        isTraining = true
      )
    }
  }

  fun putContext(key: String, value: Any) {
    context[key] = value
  }

  /**
   * Locks this node so concurrent calls don't corrupt the children list. The child's ancestor
   * chain is this node's chain plus this node.
   */
  fun addChild(vararg units: MLUnitInstance<*>): MLFeaturesTree = synchronized(this) {
    return@synchronized MLFeaturesTree(
      session,
      unitsMapOf(*units),
      upperNodes + this
    ).also {
      children += it
    }
  }

  fun <P> predict(model: MLModel<out P>, params: Map<String, Any>): P = synchronized(this) {
    val features = extractFeaturesForModel(model)
    val contextAndParams = extractAllContext() + params
    return@synchronized model.predict(
      features,
      contextAndParams
    )
  }


  fun <P> predictForChildren(
    model: MLModel<out P>,
    params: Map<String, Any>
  ): List<Pair<MLFeaturesTree, P>> = synchronized(this) {
    val features = extractFeaturesForModel(model)
    // The copy keeps the list of nodes and the list of predictions the same length and order even
    // if children are added meanwhile.
    val children = children.toList() // snapshot of the children list
    val itemsFeatures = children.map { extractFeaturesForModel(model, it) }

    val predictions: List<P> = model.predictBatch(
      features,
      itemsFeatures,
      extractAllContext() + params
    )
    // Pairs each child with its prediction by position, relying on predictBatch returning one
    // result per item in order.
    return@synchronized children.zip(predictions)
  }

  /**
   * Only ancestors' context is used, not this node's own. On a repeated key the deepest ancestor's
   * value wins.
   */
  private fun extractAllContext(): Map<String, Any> =
    upperNodes.flatMap { it.context.entries }.associate { it.toPair() }

  /**
   * Features of ancestors and of this node; a unit appearing at two levels fails the uniqueness
   * check.
   */
  private fun extractFeaturesForModel(model: MLModel<*>): Map<MLUnit<*>, List<Feature>> = (upperNodes + this)
    .map { prevEntity ->
      extractFeaturesForModel(model, prevEntity)
    }.joinByUniqueKey()


  private fun extractFeaturesForModel(
    model: MLModel<*>,
    node: MLFeaturesTree
  ): Map<MLUnit<*>, List<Feature>> = node
    .features
    .filterKeys { model.knownFeatures.contains(it) }
    .mapValues { (unit, features) ->
      FeatureFilter.filterWith(features, model.knownFeatures[unit])
    }
}
