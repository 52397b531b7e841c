/*
 * Holds the per-session context (platform, task, model provider, feature subscriptions, ignored
 * features and session id) that session code such as MLSessionBroadcast reads.
 */
package com.jetbrains.ml.session

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.FeatureFilter
import com.jetbrains.ml.feature.computation.FeaturesComputationMoment
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.model.MLModelProvider
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.task.MLTask

class MLSessionInfo<M : MLModel<out P>, P>(
  val platform: MLApiPlatform,
  val computationMomentsSubscriptions: Collection<FeaturesComputationMoment<*>.Subscription>,
  val mlTask: MLTask<M, P>,
  mlModelProvider: MLModelProvider<out M, out P>,
  // Features to ignore during features computation, per unit
  val ignoredFeatures: Map<MLUnit<*>, FeatureFilter?>,
  val sessionId: Long
) {
  /**
   * The provider is accepted out-projected so a provider for a subtype can be passed, then cast
   * back to the invariant type used elsewhere.
   */
  @Suppress("UNCHECKED_CAST")
  val mlModelProvider: MLModelProvider<M, P> = mlModelProvider as MLModelProvider<M, P>
}
