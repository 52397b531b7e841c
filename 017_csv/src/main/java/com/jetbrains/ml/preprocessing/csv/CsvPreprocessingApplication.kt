package com.jetbrains.ml.preprocessing.csv

import com.jetbrains.ml.api.feature.preprocessor.FeaturePreprocessor
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createParentDirectories
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVPrinter

/**
 * A CLI tool to preprocess CSV files using [FeaturePreprocessor]
 */
internal object CsvPreprocessingApplication {
    /**
     * The first argument is the input CSV path and the second the output path; a missing one
     * throws IllegalArgumentException before any file is touched, and before [preprocessor] is asked
     * for the preprocessor.
     */
    fun processFile(args: Array<String>, preprocessor: () -> FeaturePreprocessor) {
        val csvInputFilePath = Paths.get(
            args.getOrNull(0) ?: throw IllegalArgumentException("Provide path to the CSV file")
        )
        val csvOutputFilePath = Paths.get(
            args.getOrNull(1) ?: throw IllegalArgumentException("Provide path to the output CSV file"),
        )
        require(Files.isRegularFile(csvInputFilePath)) {
            "'$csvInputFilePath' is not a regular file'"
        }
        // Parent directories are created so the writer can open the output even when its folder is
        // new.
        csvOutputFilePath.createParentDirectories()
        process(csvInputFilePath, preprocessor(), csvOutputFilePath)
    }

    private fun process(
        csvInputFilePath: Path,
        preprocessor: FeaturePreprocessor,
        csvOutputFilePath: Path,
    ) {
        // The first line is consumed as the header and skipped as data, so every iterated record
        // holds only values; an empty file yields an empty header and no rows.
        CSVParser(
            /* reader = */ Files.newBufferedReader(csvInputFilePath),
            /* format = */ CSVFormat.Builder.create()
                .setHeader()
                .setSkipHeaderRecord(true)
                .build(),
        ).use { csvParser ->
            println(csvParser.headerNames)
            // The processed header is fixed here from the input header, so each row written below
            // must match its column count and order.
            val csvPreprocessor = CsvPreprocessor(preprocessor, csvParser.headerNames)
            // The printer closes the underlying writer
            CSVPrinter(
                Files.newBufferedWriter(csvOutputFilePath),
                CSVFormat.Builder.create()
                    .setHeader(*csvPreprocessor.processedHeader.toTypedArray())
                    .build(),
            ).use { csvWriter ->
                for (csvRecord in csvParser) {
                    csvPreprocessor.processRecord(csvRecord.toList()).let {
                        csvWriter.printRecord(it)
                    }
                }
            }
        }
    }
}
