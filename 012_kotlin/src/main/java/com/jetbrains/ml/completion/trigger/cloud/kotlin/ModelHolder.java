/*
 * Opens a model archive bundled on the classpath as a stream, and throws FileNotFoundException
 * naming the path when the archive is not packaged.
 */
package com.jetbrains.ml.completion.trigger.cloud.kotlin;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class ModelHolder {
    public static final String RESOURCE_PATH = "kotlin-cloud-0.zip";

    public static @NotNull InputStream getStream() throws FileNotFoundException {
        // The class loader resolves the name from the classpath root, so there is no leading
        // slash; the caller must close the returned stream.
        InputStream resource = ModelHolder.class.getClassLoader().getResourceAsStream(RESOURCE_PATH);
        if (resource == null) {
            throw new FileNotFoundException(RESOURCE_PATH);
        }
        return resource;
    }
}
