package com.jetbrains.ml.tools.data

/**
 * A table of values, one list per named column.
 */
class DataFrame(val columns: Map<String, List<ParsedFeature>>)
