/*
 * Groups a tree level's feature declarations with its own unit and the provider and storage units
 * that supply its features.
 */
package com.jetbrains.ml.task

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.FeatureDeclaration

public class MLTreeFeatures(
  public val levelFeatures: List<FeatureDeclaration<*>>,
  public val levelUnit: MLUnit<Unit>,
  public val featuresFromProviders: Set<MLUnit<*>>,
  public val featuresFromStorages: Set<MLUnit<*>>,
)
{
  /**
   * Set union, so a unit listed as both provider and storage appears once.
   */
  public val units: Set<MLUnit<*>> = featuresFromProviders + featuresFromStorages + levelUnit

  internal fun reportUnits(): String {
      return "{$levelUnit, fromProviders=$featuresFromProviders, fromStorages=$featuresFromStorages}"
  }
}
