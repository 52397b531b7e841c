package com.jetbrains.ml.api.logs

import com.jetbrains.ml.api.feature.Feature

/**
 * Declaration for *heterogeneous* arrays of [Feature.Object]s.
 *
 * The array may contain instances of any of the nested object types listed
 * in [signatures]; values are checked with `requireConsistentTypes` on creation.
 *
 * @param name Name of the array.
 * @param signatures List of allowed nested array-element declarations.
 * @param logsMetadata Optional metadata for this array declaration.
 */
class ObjectArrayDeclaration(
    name: String,
    override val signatures: List<ObjectDeclaration<*>>,
    logsMetadata: LogsMetadata? = null,
) : ObjectDeclaration<Feature.Object>(
    name = name,
    types = signatures.map { it.type },
    logsMetadata = logsMetadata,
) {

    override fun with(value: List<Feature.Object>): Feature.ObjectArray {
        // Values are checked against the allowed element types before wrapping, so an
        // ObjectArrayFeature built here holds only permitted types.
        requireConsistentTypes(value)
        return ObjectArrayFeature(this, value)
    }

    /**
     * Returns the same array declaration but stripped of every declaration that became
     * `null` after calling [asNonNullable].  Returns `null` if **all** element 
     * signatures turned into `null`.
     */
    override val asNonNullable: ObjectDeclaration<Feature.Object>?
        get() {

            // Drops each signature whose non-nullable form is null and keeps the rest.
            val nonNullableSignatures = signatures.mapNotNull { it.asNonNullable }

            // With no remaining element types the array could hold nothing valid, so the whole
            // declaration becomes null.
            return if (nonNullableSignatures.isEmpty()) {
                null
            } else {
                ObjectArrayDeclaration(
                    name = name,
                    signatures = nonNullableSignatures,
                    logsMetadata = logsMetadata
                )
            }
        }

    override fun withName(newName: String): ObjectArrayDeclaration {
        // Only the name changes. The same signatures list and metadata are passed on, so element
        // types stay identical.
        return ObjectArrayDeclaration(
            name = newName,
            signatures = signatures,
            logsMetadata = logsMetadata
        )
    }
}
