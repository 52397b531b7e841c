/*
 * Builds the lowest level of the tree, where each call adds one Leaf to the parent's child list.
 * predict partitions the leaf features, appends them to the upper nodes' features, asks the model
 * and stores the result in the leaf. onlyLog records the leaf without calling the model, and
 * building children is refused.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.Feature
import com.jetbrains.ml.feature.computation.MLTreeLevelFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionInfo

open class MLTreeLeafBuilder<M : MLModel<P>, P>(
    sessionInfo: MLSessionInfo<M, P>,
    mlModel: M,
    upperNodes: List<MLTree<M, P>>,
    private val prevNodeChildren: MutableList<MLTree<M, P>>
) : MLTreeMiddleNodeBuilder<M, P>(sessionInfo, upperNodes, mlModel), MLTreeBottomNodeBuilder<M, P> {

    override fun predict(leafFeatures: MLTreeLevelFeatures, leafContext: Any?): P {
        val featurePartitioner =
            FeaturePartitioner(sessionInfo.platform, mlModel.knownFeatures, sessionInfo.ignoredFeatures)
        val upperNodesFeatures = upperNodes.map { it.features }
        val leafFeaturesPartition = featurePartitioner.makeFeaturesPartition(leafFeatures.featuresByProvider)

        // The model gets the upper nodes' units, contexts and features in depth order, with the
        // leaf's features last. The leaf is added in also, after the model returns, so a failing
        // model call adds nothing.
        return mlModel
            .predict(upperNodes.map { it.units }, upperNodes.map { it.context },
                extractFeaturesForModel(mlModel, upperNodesFeatures + leafFeaturesPartition)
            )
            .also { prediction: P ->
                prevNodeChildren.add(
                    MLTree.Leaf(leafFeatures.units, leafContext, leafFeaturesPartition, prediction)
                )
            }
    }

    override fun onlyLog(leafFeatures: MLTreeLevelFeatures, leafContext: Any?) {
        val featurePartitioner =
            FeaturePartitioner(sessionInfo.platform, mlModel.knownFeatures, sessionInfo.ignoredFeatures)
        val leafFeaturesPartition = featurePartitioner.makeFeaturesPartition(leafFeatures.featuresByProvider)
        // A leaf with a null prediction keeps its features and context without calling the model.
        prevNodeChildren.add(
            MLTree.Leaf(leafFeatures.units, leafContext, leafFeaturesPartition, prediction = null)
        )
    }

    /**
     * The lowest level has no level below it, so any attempt to build children here fails.
     */
    override fun buildChildren(nodeFeatures: MLTreeLevelFeatures, nodeContext: Any?): Nothing =
        throw java.lang.IllegalAccessError(
            """
                Impossible to build a children on this level of your ML task, as it the lowest level.
                
                !!! Solution: call 'onlyLog' or 'predict' first
                
            """.trimIndent()
        )
}
