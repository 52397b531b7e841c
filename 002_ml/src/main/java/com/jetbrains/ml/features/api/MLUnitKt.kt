/*
 * Declares an empty class with no members or behavior.
 */
package com.jetbrains.ml.features.api

class MLUnitKt
