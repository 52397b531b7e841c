/*
 * Bundles the state one ML session needs, including its platform, feature-computation
 * subscriptions, owning task, model provider, ignored-feature filters and session id, into one
 * value passed along together.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.FeatureFilter
import com.jetbrains.ml.feature.computation.FeaturesComputationMoment
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.model.MLModelProvider
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.task.MLTask

/**
 * Every property is a read-only val assigned once at construction, but the passed collections and
 * maps are stored as given rather than copied.
 */
class MLSessionInfo<M : MLModel<P>, P : Any>(
  val platform: MLApiPlatform,
  val computationMomentsSubscriptions: Collection<FeaturesComputationMoment<*>.Subscription>,
  val mlTask: MLTask<M, P>,
  val mlModelProvider: MLModelProvider<M, P>,
  val ignoredFeatures: Map<MLUnit<*>, FeatureFilter>,
  val sessionId: Long,
)
