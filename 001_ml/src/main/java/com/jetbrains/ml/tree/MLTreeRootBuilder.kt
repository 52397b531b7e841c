/*
 * Builds the root level of a multi-level ML session tree. startSession asks the task's model
 * provider for a model and splits the root features against the model's known features and the
 * task's ignored ones. It then creates a Root node with an empty mutable child list and reports it
 * to the top-node handler and the broadcast. Finally it returns a builder for the next level,
 * which shares that child list. The one-shot predict and log calls always throw.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.feature.computation.MLTreeLevelFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionBroadcast
import com.jetbrains.ml.session.MLSessionInfo

class MLTreeRootBuilder<M : MLModel<P>,P : Any>(
    sessionInfo: MLSessionInfo<M, P>,
    private val broadcast : MLSessionBroadcast<M,P>,
    topNodeHandler: (MLTree.ATopNode<M, P>) -> Unit,
) :MLTreeTopNodeBuilder<M,P>(sessionInfo, topNodeHandler) {

    override fun startSession(rootFeatures: MLTreeLevelFeatures, rootContext: Any?): MLTreeMiddleNodeBuilder<M, P> {
        val mlModel= sessionInfo.mlTask.mlModelProvider.provideModel(sessionInfo, rootFeatures.units, rootContext)

        val featurePartitioner = FeaturePartitioner(
            sessionInfo.platform,
            mlModel.knownFeatures,
            sessionInfo.mlTask.ignoredFeatures,
        )
        val featurePartition = featurePartitioner.makeFeaturesPartition(rootFeatures.featuresByProvider)
        // This list is shared with the returned builder, so children it creates attach to this
        // root even though the Root is already published.
        val rootChildren=ArrayList<MLTree.ANode<M,P>>()
        val treeWithThisRoot : MLTree.ATopNode<M,P> = MLTree.Root(
            rootFeatures.units,
            rootContext,
            mlModel,
            featurePartition,
            rootChildren,
            emptyMap(),
            sessionInfo.platform
        )
        topNodeHandler(treeWithThisRoot)
        broadcast.broadcastOnRootBuilt(treeWithThisRoot)
        val builder:MLTreeMiddleNodeBuilder<M,P>
        // With exactly two lower levels the next level is the last one, so a leaf builder is used;
        // more levels need a branching builder, and fewer makes the check throw
        // IllegalStateException.
        if (nLowerLevels == 2) {
            builder = MLTreeLeafBuilder(sessionInfo, mlModel, listOf(treeWithThisRoot), rootChildren)
        } else {
            check(nLowerLevels > 2)
            builder = MLTreeBranchingBuilder(sessionInfo, mlModel, listOf(treeWithThisRoot), rootChildren)
        }
        return builder
    }

    override fun predictSession(rootFeatures: MLTreeLevelFeatures, rootContext: Any?): P = throwIncompleteTree()


    /**
     * Always throws IllegalAccessError; the Nothing return type lets predictSession and logSession
     * use it directly as their body.
     */
    private inline fun throwIncompleteTree(): Nothing {
        throw IllegalAccessError(
            """
      Impossible to complete ML session by one function call, as your ML task contains more than one level (${sessionInfo.mlTask.levels.size}): ${sessionInfo.mlTask.levels.size}
        !!! Solution: use 'startSession' and build your ML session from what it returns
    """.trimIndent()
        )
    }

    override fun logSession(rootFeatures: MLTreeLevelFeatures, rootContext: Any?): Nothing = throwIncompleteTree()
}
