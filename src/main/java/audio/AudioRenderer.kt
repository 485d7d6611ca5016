/*
 * Renderer that also serves as its own media clock. The player reads the position and end state
 * straight from the public fields, which its owner sets, and the channel count of every format is
 * capped here.
 */
package audio

import media.Format
import window.MediaClock
import window.Renderer

/**
 * An audio renderer that is its own media clock. It plays at most [maxChannelCount] channels, so
 * a format with more is taken with that many.
 */
class AudioRenderer(val maxChannelCount: Int) : MediaClock, Renderer {
    @JvmField
    var positionUs = 0L
    @JvmField
    var ended = false
    private var format: Format? = null

    /**
     * Returning this makes the renderer's own fields the playback clock.
     */
    override fun getMediaClock(): MediaClock = this

    override fun getPositionUs(): Long = positionUs

    override fun isEnded(): Boolean = ended

    override fun setFormat(format: Format?) {
        // A 6-channel format with maxChannelCount 2 is kept as a 2-channel copy, a 1-channel
        // format stays at 1, and null clears the format.
        this.format = format?.copy(channelCount = minOf(format.channelCount, maxChannelCount))
    }

    override fun getFormat(): Format? = format
}
