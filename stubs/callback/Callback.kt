// Stands in for the media player library's video frame callback.
package callback

import util.FrameInfo

interface Callback {
    fun drawFrame(time: Long, frame: FrameInfo)
}
