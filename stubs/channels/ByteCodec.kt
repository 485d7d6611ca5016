// Stands in for the media player library's metadata decoder: text media types decode to a
// string, any other type keeps its bytes.
package channels

class ByteCodec(@JvmField val kind: Int) {
    companion object {
        @JvmStatic
        fun convert(data: ByteArray, type: String?): Any =
            if (type != null && (type.startsWith("text/") || type == "application/json")) String(data, Charsets.UTF_8) else data.copyOf()
    }
}
