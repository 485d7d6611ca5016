// Stands in for the media player library's Format and AudioAttributes.
package media

data class Format(val sampleMimeType: String?, val channelCount: Int, val sampleRate: Int)

class OutputAttributes(@JvmField val usage: Int, @JvmField val contentType: Int)
