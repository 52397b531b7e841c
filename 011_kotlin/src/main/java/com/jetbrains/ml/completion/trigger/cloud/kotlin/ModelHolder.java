/*
 * Opens a zip bundled on the classpath as a stream, raising FileNotFoundException rather than
 * returning null when it is missing.
 */
package com.jetbrains.ml.completion.trigger.cloud.kotlin;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class ModelHolder {

    public static final String RESOURCE_PATH = "cloud-kotlin-0.0.1.zip";

    public static @NotNull InputStream getStream() throws FileNotFoundException {
        // Class-loader lookup treats the path as relative to the classpath root.
        InputStream stream = ModelHolder.class.getClassLoader().getResourceAsStream(RESOURCE_PATH);
        if (stream == null) {
            throw new FileNotFoundException(RESOURCE_PATH);
        }
        // The caller must close this stream.
        return stream;
    }

}
