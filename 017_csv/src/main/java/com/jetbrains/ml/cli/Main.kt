package com.jetbrains.ml.cli

import com.jetbrains.ml.api.feature.preprocessor.FeaturePreprocessorFactory
import com.jetbrains.ml.preprocessing.csv.CsvPreprocessingApplication
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Preprocesses a CSV file. Arguments: the input CSV, the output CSV, the class name of a
 * [FeaturePreprocessorFactory] on the class path, and the payload file that it builds the
 * preprocessor from.
 */
fun main(args: Array<String>) {
  CsvPreprocessingApplication.processFile(args) {
    val factoryClassName = args.getOrNull(2) ?: throw IllegalArgumentException("Provide the class name of the feature preprocessor factory")
    val payloadPath = args.getOrNull(3) ?: throw IllegalArgumentException("Provide path to the payload file of the feature preprocessor")
    // The named class must have a no-argument constructor and implement
    // FeaturePreprocessorFactory, or this throws.
    val factory = Class.forName(factoryClassName).getDeclaredConstructor().newInstance() as FeaturePreprocessorFactory
    // The payload file is read whole into memory and handed to the factory as raw bytes.
    factory.createFeaturePreprocessor(Files.readAllBytes(Paths.get(payloadPath)))
  }
}
