/*
 * Maps each predicted class to the probability at the same index; the size assert runs only with
 * JVM assertions enabled.
 */
@file:JvmName("DecisionFunctionKt")

package com.jetbrains.ml.tools.model

fun Classifier.createClassesProbabilities(probas: List<Double>): ClassesProbabilities {
  assert(probas.size == predictedClasses.size)
  return ClassesProbabilities(predictedClasses.zip(probas).toMap())
}
