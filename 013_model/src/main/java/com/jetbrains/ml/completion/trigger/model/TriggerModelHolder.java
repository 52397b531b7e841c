/*
 * Opens the trigger model archive bundled on the classpath as a stream, throwing
 * FileNotFoundException when it is absent.
 */
package com.jetbrains.ml.completion.trigger.model;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class TriggerModelHolder {
  public static final String RESOURCE_PATH = "trigger_model_pipeline.zip";

  @NotNull
  public static InputStream getStream() throws FileNotFoundException {
    var stream = TriggerModelHolder.class.getClassLoader().getResourceAsStream(RESOURCE_PATH);
    // getResourceAsStream signals a missing resource with null; the caller owns and must close any
    // stream returned.
    if (stream == null) {
      throw new FileNotFoundException(RESOURCE_PATH);
    } else {
      return stream;
    }
  }
}
