/*
 * Matches input feature declarations against named output features: an input is usable when its
 * name matches an output and that output's converter can convert from the input's type. Converters
 * are resolved once at construction, and contains and every select method apply this same
 * name-then-type test.
 */
package com.jetbrains.ml.api.feature

class FeatureSetWithTypeConversion(outputFeatures: Iterable<FeatureDeclaration<*>>, val typeConversion:TypeConversion) : FeatureSet {
  /**
   * Keyed by name, so a later declaration with a duplicate name replaces an earlier one;
   * createTypeConverter throws if any output type has no converter.
   */
  val outputFeatures = outputFeatures.associate {
    it.name to (it to typeConversion.createTypeConverter(it.type))
  }

  override fun contains(featureDeclaration: FeatureDeclaration<*>): Boolean {
    val (_, typeConverter) = outputFeatures[featureDeclaration.name] ?: return false
    return typeConverter.canConvertFrom(featureDeclaration.type)
  }

  override fun selectFromThis(featureDeclarations: Collection<FeatureDeclaration<*>>): Collection<FeatureDeclaration<*>> {
    return featureDeclarations.mapNotNull { inputFeature ->
      outputFeatures[inputFeature.name]?.let { inputFeature to it.second }
    }.filter {
      val (inputFeature, converter) = it
      converter.canConvertFrom(inputFeature.type)
    }.map {
      it.first
    }
  }

  /**
   * Inputs with an unknown name come first, then named inputs whose type cannot be converted;
   * together with selectFromThis this covers every input.
   */
  override fun selectRedundant(featureDeclarations: Collection<FeatureDeclaration<*>>): Collection<FeatureDeclaration<*>> {
    val missingProvider: List<FeatureDeclaration<*>> = featureDeclarations.filter { !outputFeatures.containsKey(it.name) }
    val cantConvertProvider = featureDeclarations.mapNotNull { inputFeature ->
      outputFeatures[inputFeature.name]?.let { inputFeature to it.second }
    }.filter {
      val (inputFeature, converter) = it
      !converter.canConvertFrom(inputFeature.type)
    }.map {
      it.first
    }
    return missingProvider + cantConvertProvider
  }

  override fun selectMissing(featureDeclarations: Collection<FeatureDeclaration<*>>): Collection<FeatureDeclaration<*>> {
    // When several inputs share a name, only the last one is checked.
    val providersMap = featureDeclarations.associateBy { it.name }
    return outputFeatures.values.mapNotNull {
      val (outputFeature, converter) = it
      // Missing when no input has the name, or the input's type can't be converted
      val inputFeature = providersMap[outputFeature.name]
      if (inputFeature == null) outputFeature
      else outputFeature.takeUnless { converter.canConvertFrom(inputFeature.type) }
    }
  }

  override fun isEmpty(): Boolean = outputFeatures.isEmpty()
}
