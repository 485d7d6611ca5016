// Stands in for the media player library's ParserException.
package errors

import java.io.IOException

class ParseError(message: String?, cause: Throwable?, @JvmField val contentIsMalformed: Boolean) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun malformed(message: String?, cause: Throwable?) = ParseError(message, cause, true)
    }
}
