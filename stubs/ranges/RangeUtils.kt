// Stands in for the Kotlin standard library's coerceIn, under another name.
package ranges

object RangeUtils {
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
}
