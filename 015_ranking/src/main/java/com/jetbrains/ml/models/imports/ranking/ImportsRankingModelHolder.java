/*
 * Opens the bundled ranking model archive from the classpath as a stream that the caller must
 * close, raising FileNotFoundException when the resource is missing.
 */
package com.jetbrains.ml.models.imports.ranking;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class ImportsRankingModelHolder {
    public static final String RESOURCE_PATH = "model_pipeline.zip";

    public static @NotNull InputStream getStream() throws FileNotFoundException {
        InputStream result = ImportsRankingModelHolder.class.getClassLoader().getResourceAsStream(RESOURCE_PATH);
        // The class loader returns null rather than throwing for an absent resource, so null
        // becomes an exception naming the path.
        if (result == null) {
            throw new FileNotFoundException(RESOURCE_PATH);
        }

        return result;
    }
}
