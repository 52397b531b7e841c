package com.jetbrains.ml.api.feature

/**
 * How a provider's features are computed and used.
 */
data class FeatureComputationPolicy(
  val featuresPrivacyCheckRequired: Boolean = false,
  val explicitSelectionRequired: Boolean = false,
  val needReadAction: Boolean = false,
  val needAnalysis: Boolean = false,
)
