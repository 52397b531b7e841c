/*
 * Builds the root middle node of a session's tree: a child configurator is made for the given
 * units, filled by the caller's configure block, then turned into a child node. One variant blocks
 * the calling thread while the block runs on the task executor, the other runs it in the caller's
 * coroutine.
 */
package com.jetbrains.ml.session

import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.MLTaskExecutor
import com.jetbrains.ml.tree.MLNodeConfigurator
import com.jetbrains.ml.tree.MLTreeMiddleNodeBuilder

// Runs the configuration in the background with high priority and blocks until it is done
public fun <M : MLModel<P>, P> MLSession<M, P>.buildTreeRootBlocking(
  units: Array<MLUnitInstance<*>>, configure: suspend (MLNodeConfigurator) -> Unit,
): MLTreeMiddleNodeBuilder<M, P> {
  val builder = rootBuilder
  val configuration = builder.getChildConfigurator(*units)
  taskExecutor.completeInBackgroundBlocking(MLTaskExecutor.TaskPriority.HIGH, null) {
    configure(configuration)
  }
  // child is called only after configure has returned, so the node is built from a fully filled
  // configurator.
  return builder.child(configuration)
}

public suspend fun <M : MLModel<P>, P> MLSession<M, P>.buildTreeRootSuspending(
  units: Array<MLUnitInstance<*>>, configure: suspend (MLNodeConfigurator) -> Unit,
): MLTreeMiddleNodeBuilder<M, P> {
  val builder = rootBuilder
  val configuration = builder.getChildConfigurator(*units)
  configure(configuration)
  return builder.child(configuration)
}
