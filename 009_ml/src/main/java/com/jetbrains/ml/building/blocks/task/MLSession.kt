/*
 * Pairs a task and a numeric id with that session's feature filters.
 */
package com.jetbrains.ml.building.blocks.task

import com.jetbrains.ml.features.api.feature.FeatureFilterMap

class MLSession internal constructor(val mlTask: MLTask, val id: Long, val featureFilters: FeatureFilterMap) {
}
