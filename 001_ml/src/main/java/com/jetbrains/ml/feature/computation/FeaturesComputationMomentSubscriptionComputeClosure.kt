/*
 * Bundles a subscription's platform, the moment's target unit, the extended unit sight and a
 * feature filter into a suspend lambda that computes features each time it is invoked.
 */
package com.jetbrains.ml.feature.computation

import com.jetbrains.ml.feature.FeatureFilter
import com.jetbrains.ml.unit.MLUnitsExtension
import kotlinx.coroutines.CoroutineScope

internal class FeaturesComputationMomentSubscriptionComputeClosure(
  private val subscription: FeaturesComputationMoment.Subscription,
  private val moment: FeaturesComputationMoment,
  private val extendedUnitSight: MLUnitsExtension,
  private val featureFilter: FeatureFilter,
) : suspend CoroutineScope.() -> Any? {
  /**
   * The coroutine scope argument is unused, and the result is whatever computeFeatures returns.
   */
  override suspend fun invoke(scope: CoroutineScope): Any? = computeFeatures(
    subscription.platform,
    moment.targetUnit,
    extendedUnitSight,
    featureFilter
  )
}
