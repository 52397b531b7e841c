/*
 * Opens a zip bundled on the classpath as a stream, throwing FileNotFoundException when it is
 * missing.
 */
package com.jetbrains.ml.models;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class InlinePromptDetectionJetEnryModelHolder {
    public static final String RESOURCE_PATH = "catboost_jetenry_model.zip";

    @NotNull
    public static InputStream getStream() throws FileNotFoundException {
        // The class loader resolves the path from the classpath root, and callers must close the
        // stream.
        InputStream stream = InlinePromptDetectionJetEnryModelHolder.class.getClassLoader().getResourceAsStream(RESOURCE_PATH);

        if (stream == null) {
            throw new FileNotFoundException(RESOURCE_PATH);
        }

        return stream;
    }
}
