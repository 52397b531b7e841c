/*
 * Base for the level builders. From the chain of upper nodes it works out the current depth, how
 * many levels remain and which units the next level holds. It then maps each next-level unit to
 * the unit instances that unit can see.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.unit.MLUnitsMap

abstract class MLTreeBuilder<M : MLModel<P>, P>(
    val sessionInfo: MLSessionInfo<M, P>,
    upperNodes: List<MLTree<M, P>>
) {
    protected val upperNodes: List<MLTree<M, P>> = upperNodes
    protected val prevNodeDepth = this.upperNodes.size - 1
    /**
     * For example, 3 levels and 2 upper nodes give prevNodeDepth 1 and nLowerLevels 1, so the next
     * level is the last one.
     */
    protected val nLowerLevels = sessionInfo.mlTask.levels.size - prevNodeDepth - 1
    protected val nextLevelUnitsSet = sessionInfo.mlTask.levels[prevNodeDepth + 1]

    val sessionId: Long
        get() = sessionInfo.sessionId

    protected fun getNextLevelUnitsSights(nextLevelUnits: MLUnitsMap): Map<MLUnit<*>, MLUnitsMap> {
        val taskUnits = MLUnitsMap.of(upperNodes.flatMap { it.units.instances }) + nextLevelUnits

        return nextLevelUnitsSet.associateWith { nextLevelUnit ->
            val nextLevelUnitSight = sessionInfo.mlTask.unitsSights[nextLevelUnit] ?: emptySet()
            MLUnitsMap.of(nextLevelUnitSight.map { taskUnits.getMLUnitInstance(it) })
        }
    }
}
