/*
 * Load states of a model service: NotLoaded, Loading holding the pending future, Loaded holding
 * the model, and NotAvailable holding the load failure.
 */
package com.jetbrains.ml.tools.model

import com.jetbrains.ml.api.model.MLModel
import java.util.concurrent.CompletableFuture

internal sealed interface MLModelStatus<M : MLModel<out P>, P> {
    class NotLoaded<M : MLModel<out P>, P> : MLModelStatus<M, P>
    class Loading<M : MLModel<out P>, P>(val indicator: CompletableFuture<M>) : MLModelStatus<M, P>
    class Loaded<M : MLModel<out P>, P>(val mlModel: M) : MLModelStatus<M, P>
    class NotAvailable<M : MLModel<out P>, P>(val exception: Throwable) : MLModelStatus<M, P>
}
