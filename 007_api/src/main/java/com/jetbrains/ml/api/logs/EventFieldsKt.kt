/*
 * Rejects strings containing anything but letters, digits or underscores; an empty string passes.
 */
package com.jetbrains.ml.api.logs

fun String.requireFusFieldStyle(id: () -> String) {
  require(this.all { it.isLetterOrDigit() || it == '_' }) {
    "${id()} does not meet FUS field style. It may not contain any special symbols."
  }
}
