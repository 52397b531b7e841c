/*
 * Declares private names and event fields for logging an ML tree as several events: a lambda that
 * builds a component name from a level index and a tier name, the node-data component name, and
 * fields for session ID, a node's coordinates, its unit count and its nested-node count.
 */
package com.jetbrains.ml.building.blocks.logs

import com.jetbrains.ml.features.api.logs.IntEventField
import com.jetbrains.ml.features.api.logs.IntListEventField
import com.jetbrains.ml.features.api.logs.LongEventField

/**
 * For level 1 and tier "a" this yields "main_instance.1.a".
 */
private val COMPONENT_NAME_MAIN_INSTANCE: (Int, String) -> String = { levelI: Int, tierName: String -> "main_instance.$levelI.$tierName" }

private val COMPONENT_NAME_NODE_DATA = "node_data"
private val FIELD_SESSION_ID = LongEventField("session_id") { "ML session's unique ID" }
private val FIELD_LOCATION_IN_TREE = IntListEventField("location_in_tree") { "Coordinates of this node in the ML tree" }
private val FIELD_MAIN_INSTANCES = IntEventField("n_main_instances") { "Amount of ML units in this node" }
private val FIELD_N_NESTED = IntEventField("n_nested") { "Amount of the nested nodes in this node" }
private val FIELD_NAME_DESCRIPTION = "features"
