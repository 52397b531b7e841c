/*
 * Narrows the typed analysis-fields base to one event field of type F. Each feedback overload
 * turns plain F values into event pairs with field.with and passes them to the inherited
 * feedbackEventPairs.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.logs.EventField
import com.jetbrains.ml.logs.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import kotlin.time.Duration

/**
 * See docs on [MLUnitAnalysisFieldsRaw]
 *
 * @see MLUnitAnalysisFieldRaw
 */
open class MLUnitAnalysisFieldTyped<I : Any, F, M : MLModel<P>, P> internal constructor(
  unit: MLUnit<I>,
  private val field: EventField<F>,
  waitForFeedback: Duration? = null,
  throwOnTimeout: Boolean = true
) : MLUnitAnalysisFieldsTyped<I, M, P>(unit, waitForFeedback, throwOnTimeout) {

  /**
   * Declares only the single field, which is the only field any overload below emits.
   */
  override val feedbackDeclaration: List<EventField<*>> = listOf(field)

  /**
   * Builds one event pair for one instance.
   */
  fun feedback(mlSession: MLSession<M, P>, instance: I, feedback: F) =
    feedbackEventPairs(mlSession, instance, field.with(feedback))

  /**
   * Gives every map entry a one-element list pairing the field with that entry's value.
   */
  fun feedback(mlSession: MLSession<M, P>, feedbackPerInstance: Map<I, F>) =
    feedbackEventPairs(mlSession, feedbackPerInstance.mapValues { listOf(field.with(it.value)) })

  /**
   * feedbackEventPairs supplies the units map, which serves as the receiver when getFeedback runs
   * on each instance.
   */
  fun feedback(
    mlSession: MLSession<M, P>,
    getFeedback: MLUnitsMap.(I) -> F?
  ) = feedbackEventPairs(mlSession) { units, instance ->
    // A null feedback value produces no event pairs for the instance
    units.getFeedback(instance)?.let { feedbackFieldValue ->
      listOf(field.with(feedbackFieldValue))
    } ?: emptyList()
  }
}
