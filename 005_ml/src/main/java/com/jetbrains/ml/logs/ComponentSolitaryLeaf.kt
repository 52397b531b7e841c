/*
 * Sets up logging for a tree made of a single node. That node is logged as a "solitary_leaf" event
 * carrying its serialized prediction, and its unit data is logged with the level-0 declarations.
 * The returned closure requires a SolitaryNode. It logs the node event first and then the unit
 * events, both with an empty location list.
 */
package com.jetbrains.ml.logs

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.feature.FeatureDeclaration
import com.jetbrains.ml.tree.MLNode

@OptIn(InternalEventsAPI::class, InternalMLAPI::class)
internal object ComponentSolitaryLeaf {

    /**
     * Log about the whole tree in the case of a single node and its data.
     */
    fun <P, F> register(
        fieldPrediction: EventField<F>,
        serializePrediction: (P) -> F?,
        eventRegister: FusEventRegister,
        features: List<Map<MLUnit<*>, List<FeatureDeclaration<*>>>>,
        mainAnalysis: List<Map<MLUnit<*>, List<EventField<*>>>>,
    ): (Long, MLNode.ATopNode<*, P>) -> Unit {
        val nodeLogger = ComponentNode.register<P>(
            eventRegister = eventRegister,
            componentName = "solitary_leaf",
            additionalFields = arrayOf(
                fieldPrediction,
            ),
            buildAdditionalFields = { sessionTree ->
                require(sessionTree is MLNode.ABottomNode<*, *>)
                val serializedPrediction = serializePrediction(sessionTree.prediction)
                if (serializedPrediction != null)
                    arrayOf(
                        fieldPrediction.with(serializedPrediction),
                    )
                else
                    emptyArray()
            }
        )
        // Only the first element of features and mainAnalysis is used; an empty list makes first()
        // throw NoSuchElementException at registration.
        val levelDataLogger = ComponentLevelData.register(
            eventRegister = eventRegister,
            levelI = 0,
            features = features.first(),
            mainAnalysis = mainAnalysis.first(),
        )
        return { sessionId, mlTree ->
            require(mlTree is MLNode.SolitaryNode<*, *>)
            // An empty location list is the position of the single node, which is the root.
            nodeLogger(sessionId, emptyList(), mlTree)
            levelDataLogger(sessionId, emptyList(), mlTree)
        }
    }
}
