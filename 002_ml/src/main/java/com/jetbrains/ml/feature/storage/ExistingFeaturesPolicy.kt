package com.jetbrains.ml.feature.storage

import com.jetbrains.ml.feature.Feature

/**
 * Policy for handling existing features on interaction with FeatureStorage.
 *
 * It receives the features already stored for an instance, keyed by declaration name,
 * and the new collection of features, and decides how the new features are merged in.
 *
 * On push FeatureStorage first applies an empty request to the input collection of features,
 * so the storage never keeps fields that are not accepted by the declarations.
 *
 * @see FeatureDeclarator.selectIncompleteFeatureList
 */
fun interface ExistingFeaturesPolicy : (
    MutableMap<String, Feature>,
    Collection<Feature>,
) -> Unit {
    companion object {
        /**
         * Drops every stored feature first, so only the new collection remains afterwards, even
         * when it is empty.
         */
        val REPLACE = ExistingFeaturesPolicy { existing, new ->
            existing.clear()
            existing += new.associateBy { it.declaration.name }
        }

        /**
         * Keeps stored features and overwrites only those whose declaration name reappears in the
         * new collection.
         */
        val EXTEND = ExistingFeaturesPolicy { existing, new ->
            existing += new.associateBy { it.declaration.name }
        }

        /**
         * Fails with IllegalArgumentException if anything is already stored for the instance.
         */
        val ASSERT_EMPTY = ExistingFeaturesPolicy { existing, new ->
            require(existing.isEmpty())
            existing += new.associateBy { it.declaration.name }
        }
    }
}
