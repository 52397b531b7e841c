package com.jetbrains.ml.api.logs

/**
 * Each factory is named after its value type, so call sites read as EventFields.Int(name) {
 * description }.
 */
class EventFields {
  /**
   * Enum fields record a constant by Enum.name rather than its ordinal, so renaming a constant
   * changes the recorded value while reordering constants does not.
   */
  companion object {
    /**
     * Creates a boolean-valued [EventField].
     */
    fun Boolean(name: String, lazyDescription: () -> String) = BooleanEventField(name, lazyDescription = lazyDescription)

    /**
     * Creates a string-valued [EventField].
     *
     * @param possibleValues Possible String values of the field.
     */
    fun String(name: String, possibleValues: List<String>, lazyDescription: () -> String) = StringEventField(name, lazyDescription, possibleValues)

    /**
     * Creates a enum-valued [EventField].
     *
     * @param enumClass The enum class
     */
    fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>, lazyDescription: () -> String) = EnumEventField(name, null, lazyDescription, enumClass)

    /**
     * Creates a int-valued [EventField].
     */
    fun Int(name: String, lazyDescription: () -> String) = IntEventField(name, lazyDescription = lazyDescription)

    /**
     * Creates a long-valued [EventField].
     */
    fun Long(name: String, lazyDescription: () -> String) = LongEventField(name, lazyDescription = lazyDescription)

    /**
     * Creates a class-valued [EventField].
     */
    fun Class(name: String, lazyDescription: () -> String) = ClassEventField(name, null, lazyDescription)

    /**
     * Creates a float-valued [EventField].
     */
    fun Float(name: String, lazyDescription: () -> String) = FloatEventField(name, lazyDescription = lazyDescription)

    /**
     * Creates a double-valued [EventField].
     */
    fun Double(name: String, lazyDescription: () -> String) = DoubleEventField(name, lazyDescription = lazyDescription)

    /**
     * Creates a string-valued [EventField] for sensitive values.
     */
    fun SensitiveString(name: String, lazyDescription: () -> String) = SensitiveEventField(name, lazyDescription)
  }
}
