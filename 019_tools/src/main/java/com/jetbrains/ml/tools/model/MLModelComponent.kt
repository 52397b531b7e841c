/*
 * Pipeline component producing a model M with predictions of type P.
 */
package com.jetbrains.ml.tools.model

import com.jetbrains.ml.tools.model.pipeline.ModelPipelineComponent

abstract class MLModelComponent<M : MLModel<out P>, P : Any> : ModelPipelineComponent<M>()
