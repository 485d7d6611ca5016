// Stands in for Kotlin standard-library helpers under another name: roundToInt and
// Result's createFailure, handed on to kotlin.math and kotlin.Result.
package support

import core.Failure
import kotlin.math.roundToInt

object AppUtils {
    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()

    @JvmStatic
    fun createFailure(exception: Throwable): Any = Failure(Result.failure<Any?>(exception))
}
