package com.jetbrains.ml.api.logs

/**
 * Marks feature API that may still change.
 */
annotation class ExperimentalFeaturesApi
