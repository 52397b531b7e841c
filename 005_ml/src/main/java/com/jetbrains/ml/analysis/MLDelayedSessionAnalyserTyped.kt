package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.EventField
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession

/**
 * Typed analyser that is created per observed session. Its results are computed after the session
 * ends.
 */
interface MLDelayedSessionAnalyserTyped<M : MLModel<out P>, P> : EventFieldsDeclarator {
    override val declaration: List<EventField<*>>

    /**
     * By default, the analysis is computed with the policy flag set to true.
     */
    override val policy: AnalysisComputationPolicy
        get() = AnalysisComputationPolicy(true)
    
    /**
     * Create a session analyser for the given observed session
     *
     * @param session the ML session to analyse
     *
     * @returns an analyser for the session, or null
     *
     */
    fun startMLSessionAnalysis(session: MLSession<M, P>): MLOneSessionAnalyserTyped<M, P>?
}
