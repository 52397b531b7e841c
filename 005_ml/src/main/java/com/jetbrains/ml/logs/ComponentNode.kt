/*
 * Registers a node event made of four common fields followed by caller-supplied fields, and
 * returns a closure that fills them from an MLNode and logs it. Values for the extra fields are
 * built by buildAdditionalFields on every call.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.tree.MLNode

@OptIn(InternalMLAPI::class, InternalEventsAPI::class)
internal object ComponentNode {

    /**
     * Produces log about node in the [MLTree].
     */
    fun <P> register(
        eventRegister: FusEventRegister,
        componentName: String,
        additionalFields: Array<EventField<*>>,
        buildAdditionalFields: (MLNode<*, P>) -> Array<EventPair<*>>,
    ): (Long, List<Int>, MLNode<*, P>) -> Unit {
        val fields = listOf(
            FIELD_SESSION_ID,
            FIELD_LOCATION_IN_TREE,
            FIELD_MAIN_INSTANCES,
            FIELD_N_NESTED,
            *additionalFields,
        )
        val event = eventRegister.registerEvent(componentName, fields)
        return { sessionId, locationInTree, mlTree ->
            val list = mutableListOf<EventPair<*>>()
            list.add(FIELD_SESSION_ID.with(sessionId))
            list.add(FIELD_LOCATION_IN_TREE.with(locationInTree))
            // Counts runtimeData.units.units, the declared units, not the instances logged per
            // unit.
            list.add(FIELD_MAIN_INSTANCES.with(mlTree.runtimeData.units.units.size))
            // Only branching nodes report a child count, so for other nodes FIELD_N_NESTED is left
            // out.
            if (mlTree is MLNode.ABranchingNode<*, *>) {
                list.add(FIELD_N_NESTED.with(mlTree.children.size))
            }
            list.addAll(buildAdditionalFields(mlTree))
            event.log(list)
        }
    }
}
