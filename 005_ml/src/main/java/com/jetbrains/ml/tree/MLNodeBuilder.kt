/*
 * Extension functions on MLNodeBuilder that create child nodes after running two caller-supplied
 * setup callbacks on a fresh child configurator. Each variant gets its configurator from
 * getChildConfigurator and runs the plain callback before the suspending one. It then passes the
 * configurator to childNoInferring, childInferring or child. Suspending variants call the
 * suspending callback directly. Blocking variants pass it to the session's task executor at HIGH
 * priority, and the executor call returns before the child is built. Batch variants build one
 * configurator per unit map, run them concurrently, and collect results in input order.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.MLTaskExecutor
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun <M : MLModel<P>, P> MLNodeBuilder<M, P>.childNoInferringSuspending(
  vararg units: MLUnitInstance<*>,
  configureSuspending: suspend MLNodeConfigurator.() -> Unit,
  configureBlocking: MLNodeConfigurator.() -> Unit = {},
) {
  val configurator = getChildConfigurator(unitInstances = units)
  // The blocking callback runs first, so the suspending callback sees every setting it made.
  configureBlocking(configurator)
  configureSuspending(configurator)
  childNoInferring(configurator)
}

suspend fun <M : MLModel<P>, P> MLNodeBuilder<M, P>.childBatchNoInferringSuspending(
  units: List<MLUnitsMap>,
  configureSuspending: suspend MLNodeConfigurator.() -> Unit,
  configureBlocking: MLNodeConfigurator.() -> Unit = {},
) = coroutineScope {
  // Each unit map gets its own async job inside coroutineScope, so configurators never share
  // state. If one job throws, the scope cancels its siblings and rethrows.
  val predictions = units.map {
    async {
      val configurator = getChildConfigurator(it)
      configureBlocking(configurator)
      configureSuspending(configurator)
      childNoInferring(configurator)
    }
  }
  // Awaiting in list order keeps results aligned with the input, whatever order the jobs finish
  // in. An empty list returns an empty list.
  predictions.map { it.await() }
}

fun <M : MLModel<P>, P> MLNodeBuilder<M, P>.childNoInferringBlocking(
  vararg units: MLUnitInstance<*>,
  configureSuspending: suspend MLNodeConfigurator.() -> Unit,
  configureBlocking: MLNodeConfigurator.() -> Unit = {},
) {
  val configurator = getChildConfigurator(unitInstances = units)
  configureBlocking(configurator)
  // This is a non-suspending function, so the suspending callback has to run through the executor.
  // Because the call returns synchronously, the callback has finished before childNoInferring runs
  // on the caller's thread.
  session.taskExecutor.completeInBackgroundBlocking(MLTaskExecutor.TaskPriority.HIGH, null) {
    configureSuspending(configurator)
  }
  childNoInferring(configurator)
}

fun <M : MLModel<P>, P> MLNodeBuilder<M, P>.childBatchNoInferringBlocking(
  units: List<MLUnitsMap>,
  configureSuspending: suspend MLNodeConfigurator.() -> Unit,
  configureBlocking: MLNodeConfigurator.() -> Unit = {},
): Unit = session.taskExecutor.completeInBackgroundBlocking(MLTaskExecutor.TaskPriority.HIGH, null) {
  childBatchNoInferringSuspending(units, configureSuspending, configureBlocking)
}

suspend fun <M : MLModel<P>, P> MLNodeBuilder<M, P>.childInferringSuspending(
  vararg units: MLUnitInstance<*>,
  configureSuspending: suspend MLNodeConfigurator.() -> Unit,
  configureBlocking: MLNodeConfigurator.() -> Unit = {},
): P {
  val configurator = getChildConfigurator(unitInstances = units)
  configureBlocking(configurator)
  configureSuspending(configurator)
  return childInferring(configurator)
}

suspend fun <M : MLModel<P>, P> MLNodeBuilder<M, P>.childBatchInferringSuspending(
  units: List<MLUnitsMap>,
  configureSuspending: suspend MLNodeConfigurator.() -> Unit,
  configureBlocking: MLNodeConfigurator.() -> Unit = {},
) = coroutineScope {
  val predictions = units.map {
    async {
      val configurator = getChildConfigurator(it)
      configureBlocking(configurator)
      configureSuspending(configurator)
      // Each job yields one P, so three unit maps produce a list of three predictions in the same
      // order.
      childInferring(configurator)
    }
  }
  predictions.map { it.await() }
}

fun <M : MLModel<P>, P> MLNodeBuilder<M, P>.childBatchInferringBlocking(
  units: List<MLUnitsMap>,
  configureSuspending: suspend MLNodeConfigurator.() -> Unit,
  configureBlocking: MLNodeConfigurator.() -> Unit = {},
): List<P> = session.taskExecutor.completeInBackgroundBlocking(MLTaskExecutor.TaskPriority.HIGH, null) {
  childBatchInferringSuspending(units, configureSuspending, configureBlocking)
}

fun <M : MLModel<P>, P> MLNodeBuilder<M, P>.childInferringBlocking(
  vararg units: MLUnitInstance<*>,
  configureSuspending: suspend MLNodeConfigurator.() -> Unit,
  configureBlocking: MLNodeConfigurator.() -> Unit = {},
): P {
  val configurator = getChildConfigurator(unitInstances = units)
  configureBlocking(configurator)
  // The callback's configuration must be complete before childInferring reads the configurator.
  session.taskExecutor.completeInBackgroundBlocking(MLTaskExecutor.TaskPriority.HIGH, null) {
    configureSuspending(configurator)
  }
  return childInferring(configurator)
}

suspend fun <M : MLModel<P>, P> MLNodeBuilder<M, P>.childSuspending(
  vararg units: MLUnitInstance<*>,
  configureSuspending: suspend MLNodeConfigurator.() -> Unit,
  configureBlocking: MLNodeConfigurator.() -> Unit = {},
): MLTreeMiddleNodeBuilder<M, P> {
  val configurator = getChildConfigurator(unitInstances = units)
  configureBlocking(configurator)
  configureSuspending(configurator)
  // Unlike the inferring variants, this returns a middle-node builder that can have children of
  // its own.
  return child(configurator)
}

fun <M : MLModel<P>, P> MLNodeBuilder<M, P>.childBlocking(
  vararg units: MLUnitInstance<*>,
  configureSuspending: suspend MLNodeConfigurator.() -> Unit,
  configureBlocking: MLNodeConfigurator.() -> Unit = {},
): MLTreeMiddleNodeBuilder<M, P> {
  val configurator = getChildConfigurator(unitInstances = units)
  configureBlocking(configurator)
  session.taskExecutor.completeInBackgroundBlocking(MLTaskExecutor.TaskPriority.HIGH, null) {
    configureSuspending(configurator)
  }
  return child(configurator)
}

/**
 * Merges the maps into one, failing with IllegalArgumentException from require on a key seen
 * twice. For example, [{a=1},{b=2}] gives {a=1,b=2}, while [{a=1},{a=2}] throws. An empty input
 * gives an empty map.
 */
private fun <K, V> Iterable<Map<K, V>>.joinByUniqueKey(): Map<K, V> {
  val joinedPerKey = mutableMapOf<K, V>()
  forEach { perUnitMapping ->
    perUnitMapping.forEach { (key, value) ->
      require(key !in joinedPerKey)
      joinedPerKey[key] = value
    }
  }
  return joinedPerKey
}
