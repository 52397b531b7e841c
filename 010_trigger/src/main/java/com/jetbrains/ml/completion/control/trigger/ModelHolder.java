/*
 * Opens the bundled model archive from the classpath, failing with FileNotFoundException rather
 * than returning null.
 */
package com.jetbrains.ml.completion.control.trigger;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class ModelHolder {
  public final static String RESOURCE_PATH = "kotlin-cloud-0.zip";

  public static @NotNull InputStream getStream() throws FileNotFoundException {
    InputStream stream = ModelHolder.class.getClassLoader().getResourceAsStream(RESOURCE_PATH);
    if (stream == null) {
      throw new FileNotFoundException(RESOURCE_PATH);
    }
    // The caller owns the returned stream and must close it.
    return stream;
  }
}
