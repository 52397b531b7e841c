/*
 * Converts a unit name and a feature name into one string key and back. Implementations supply
 * serialize and deserialize, and groupByUnit builds on deserialize to split keys into feature-name
 * sets per unit. OfOneMLUnit keeps keys as bare feature names, while DEFAULT joins the unit and
 * the name with a separator.
 */
package com.jetbrains.ml.building.blocks.model

interface FeatureNameSerialization {
    fun serialize(unit: String, featureName: String): String
    fun deserialize(serializedFeatureName: String): Pair<String, String>

    fun groupByUnit(serializedFeatures: Collection<String>): Map<String, Set<String>> {
        // Duplicate keys collapse inside the sets, and a key that deserialize rejects makes the
        // whole call throw.
        return serializedFeatures.map(::deserialize)
            .groupBy(keySelector = { it.first }, valueTransform = { it.second })
            .mapValues { it.value.toSet() }
    }

    class OfOneMLUnit(private val unit: String): FeatureNameSerialization {
        override fun serialize(unit: String, featureName: String): String {
            // The unit argument is dropped, and deserialize restores the single unit given to the
            // constructor.
            return featureName
        }
        override fun deserialize(serializedFeatureName: String): Pair<String, String> {
            return Pair(unit, serializedFeatureName)
        }
    }

    companion object {
        val DEFAULT: FeatureNameSerialization = object : FeatureNameSerialization {
            private val SERIALIZED_FEATURE_SEPARATOR = '/'

            /**
             * @return serialized feature's name
             * */
            override fun serialize(unit: String, featureName: String): String {
                return "$unit$SERIALIZED_FEATURE_SEPARATOR$featureName"
            }

            /**
             * Deserializes feature's name
             *
             * @param [serializedFeatureName] serialized feature's name
             * @return pair of deserialized tier's name and original feature name
             * */
            override fun deserialize(serializedFeatureName: String): Pair<String, String> {
                // Splitting at the last separator lets the unit part contain '/', but not the
                // feature part: "a/b/c" gives ("a/b", "c").
                val indexOfLastSeparator = serializedFeatureName.indexOfLast { it == SERIALIZED_FEATURE_SEPARATOR }
                if (indexOfLastSeparator < 0) {
                    throw IllegalArgumentException("Feature name '$serializedFeatureName' does not contain tier's name")
                }
                val featureTierName = serializedFeatureName.slice(0..<indexOfLastSeparator)
                val featureName = serializedFeatureName.slice(indexOfLastSeparator + 1..<serializedFeatureName.length)
                return Pair(featureTierName, featureName)
            }
        }
    }
}
