/*
 * Tracks a model's load state: not loaded, loading with a future for the model, loaded with the
 * model, or unavailable with its failure.
 */
package com.jetbrains.ml.building.blocks.model

import java.util.concurrent.CompletableFuture

sealed interface MLModelStatus<M : MLModel<P>, P> {
    class NotLoaded<M : MLModel<P>, P> : MLModelStatus<M, P>
    class Loading<M : MLModel<P>, P>(val indicator: CompletableFuture<M>) : MLModelStatus<M, P>
    class Loaded<M : MLModel<P>, P>(val mlModel: M) : MLModelStatus<M, P>
    class NotAvailable<M : MLModel<P>, P>(val exception: Throwable) : MLModelStatus<M, P>
}
