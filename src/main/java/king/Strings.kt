/*
 * Replaces a null string with a default; empty strings pass through unchanged.
 */
package king

object Strings {
    @JvmStatic
    fun nullToDefault(value: String?, defaultValue: String): String = value ?: defaultValue
}
