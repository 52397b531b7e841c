/*
 * Combines several delayed analysers into one. Its declaration concatenates theirs, and starting a
 * session starts each one and wraps those that took part in a SessionParallelAnalyser.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.analysis.MLDelayedSessionAnalyserTyped
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession

class TaskParallelAnalyser<M: MLModel<out P>, P>(analysers: Collection<MLDelayedSessionAnalyserTyped<in M, in P>>) :
    MLDelayedSessionAnalyserTyped<M, P> {
    private val analysers: Collection<MLDelayedSessionAnalyserTyped<M, P>> = analysers.uncheckedCast()

    override val declaration: List<EventField<*>> = this.analysers.flatMap { it.declaration }

    override fun startMLSessionAnalysis(session: MLSession<M, P>): SessionParallelAnalyser<M, P>? {
        // Analysers returning null skip this session; for example, three analysers with one null
        // yield two pairs, and all null yields null.
        val analysers = this.analysers.map { it to it.startMLSessionAnalysis(session) }
            .filter { it.second != null }
            .map { it.first to it.second!! }
        if(analysers.isEmpty()) return null
        return SessionParallelAnalyser(session, analysers)
    }

}
