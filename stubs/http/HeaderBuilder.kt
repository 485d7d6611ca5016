// Stands in for the media player library's RTSP headers builder: its multimap of headers.
package http

class HeaderBuilder(@JvmField val kind: Int) {
    @JvmField
    var headers: Any? = null
}
