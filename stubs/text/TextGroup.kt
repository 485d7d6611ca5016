// Stands in for the media player library's group of subtitle cues.
package text

class TextGroup(@JvmField val cues: List<String>, @JvmField val timeUs: Long)
