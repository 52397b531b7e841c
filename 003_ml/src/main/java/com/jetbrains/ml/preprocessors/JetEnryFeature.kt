/*
 * Base for one typed feature that is computed from an InputStringInfo and tied to its declaration.
 */
package com.jetbrains.ml.preprocessors

import com.jetbrains.ml.api.feature.FeatureDeclaration

internal abstract class JetEnryFeature<T : Any>(val declaration: FeatureDeclaration<T>) {
  abstract fun extract(strInfo: InputStringInfo): T
}
