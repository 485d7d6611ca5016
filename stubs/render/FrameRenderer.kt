// Stands in for the media player library's video frame renderer: a rendered frame is drawn on the
// target, a skipped one is counted.
package render

import util.FrameInfo

/** What frames reached the display. */
class RenderTarget {
    @JvmField
    val renderedTimes = ArrayList<Long>()
    @JvmField
    var lastFrame: FrameInfo? = null
    @JvmField
    var skippedFrames = 0
}

object FrameRenderer {
    @JvmStatic
    fun renderFrame(time: Long, frame: FrameInfo, target: RenderTarget) {
        target.renderedTimes.add(time)
        target.lastFrame = frame
    }

    @JvmStatic
    fun skipFrame(time: Long, frame: FrameInfo, target: RenderTarget) {
        target.skippedFrames++
    }
}
