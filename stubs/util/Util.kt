// Stands in for the media player library's event listener, new-instance observer and video frame
// description.
package util

interface Listener {
    fun accept(value: Any?)
}

interface Observer {
    fun onNewInstanceReply(reply: Any?)
}

/** A decoded video frame: its size and presentation time. */
class FrameInfo(@JvmField val width: Int, @JvmField val height: Int, @JvmField val presentationTimeUs: Long)
