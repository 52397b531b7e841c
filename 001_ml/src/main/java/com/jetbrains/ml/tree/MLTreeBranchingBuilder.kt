/*
 * Builds one middle level of the ML tree. It refuses to predict, and buildChildren turns node
 * features into a Middle node, links it into the parent's child list and returns the builder for
 * the next level. The returned builder shares the new node's child list, so the nodes it adds end
 * up inside that node.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.feature.computation.MLTreeLevelFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionInfo

open class MLTreeBranchingBuilder<M : MLModel<P>, P>(
    sessionInfo: MLSessionInfo<M, P>,
    mlModel: M,
    upperNodes: List<MLTree<M, P>>,
    private val prevNodeChildren: MutableList<MLTree<M, P>>
) : MLTreeMiddleNodeBuilder<M, P>(sessionInfo, upperNodes, mlModel) {

  /**
   * Predictions are only possible on the lowest level. The message reports this node's depth, for
   * example depth 2 out of 3 levels.
   */
  override fun predict(leafFeatures: MLTreeLevelFeatures, leafContext: Any?): Nothing =
    throw Exception(
      """
        Impossible to make a prediction (or only log) on this level of your ML task, as it is not the lowest level.
        The node's depth is ${prevNodeDepth + 1} out of ${sessionInfo.mlTask.levels.size}.
  
        !!! Solution: call 'buildChild' first
  
      """.trimIndent()
    )

  override fun onlyLog(leafFeatures: MLTreeLevelFeatures, leafContext: Any?) {
    requireLowestLevel()
  }

  override fun buildChildren(
    nodeFeatures: MLTreeLevelFeatures, nodeContext: Any?
  ): MLTreeMiddleNodeBuilder<M, P> {
    val featurePartitioner =
      FeaturePartitioner(sessionInfo.platform, mlModel.knownFeatures, sessionInfo.mlTask.ignoredFeatures)
    val featuresPartition = featurePartitioner.makeFeaturesPartition(nodeFeatures.featuresByProvider)
    val thisNodeChildren = mutableListOf<MLTree<M, P>>()
    val thisNode = MLTree.Middle(nodeFeatures.units, nodeContext, featuresPartition, thisNodeChildren)
    // prevNodeChildren is the parent node's own child list, so adding to it attaches this node to
    // the tree.
    prevNodeChildren.add(thisNode)
    // For example, with 3 levels and one upper node, nLowerLevels is 2, so this node's children
    // are leaves and get a leaf builder.
    return if (nLowerLevels == 2) {
      MLTreeLeafBuilder(sessionInfo, mlModel, upperNodes + listOf(thisNode), thisNodeChildren)
    } else {
      check(nLowerLevels > 2)
      MLTreeBranchingBuilder(sessionInfo, mlModel, upperNodes + listOf(thisNode), thisNodeChildren)
    }
  }

}
