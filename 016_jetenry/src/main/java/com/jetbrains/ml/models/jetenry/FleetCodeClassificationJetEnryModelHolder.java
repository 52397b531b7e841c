/*
 * Opens the bundled model archive from the classpath as a stream, throwing FileNotFoundException
 * instead of returning null when the resource is absent.
 */
package com.jetbrains.ml.models.jetenry;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class FleetCodeClassificationJetEnryModelHolder {
    public static final String RESOURCE_PATH = "model_pipeline_2.zip";

    @NotNull
    public static InputStream getStream() throws FileNotFoundException {
        // The class loader resolves the path from the classpath root, not from this package; the
        // caller owns the returned stream and must close it.
        InputStream resourceAsStream = FleetCodeClassificationJetEnryModelHolder.class.getClassLoader().getResourceAsStream(RESOURCE_PATH);
        if (resourceAsStream == null) {
            throw new FileNotFoundException(RESOURCE_PATH);
        }
        return resourceAsStream;
    }
}
