/*
 * Subclasses turn an ML tree node into event pairs; buildObjectEventData wraps them as
 * ObjectEventData.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.tree.MLNode

abstract class SessionFields<P> : ObjectDescription() {
    fun buildObjectEventData(sessionStructure: MLNode<*, P>) = ObjectEventData(buildEventPairs(sessionStructure))

    abstract fun buildEventPairs(node: MLNode<*, P>): List<EventPair<*>>
}
