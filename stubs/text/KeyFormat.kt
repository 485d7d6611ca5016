// Stands in for the media player library's header name normalisation: names are case-insensitive,
// so they are kept in lower case.
package text

import java.util.Locale

object KeyFormat {
    @JvmStatic
    fun normalize(key: String): String = key.lowercase(Locale.ROOT)
}
