// Stands in for the media player library's RTSP message parser constants.
package tasks

object HeaderParser {
    @JvmField
    val separator = ": "
}
