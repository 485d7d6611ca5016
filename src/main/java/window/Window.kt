/*
 * Playback clock and renderer contracts, along with small value holders, plus a clock that runs on
 * the config's time source instead of decoded media.
 */
package window

import common.HostConfig
import media.Format
import player.ReplyData

/** A playback clock: position, end state and the format it plays. */
interface MediaClock {
    fun getPositionUs(): Long
    fun setFormat(format: Format?)
    fun getFormat(): Format?
    fun isEnded(): Boolean
}

/** Told when playback parameters change. */
interface ParametersListener

interface Renderer {
    /** The renderer's own clock, or null when it has none. */
    fun getMediaClock(): MediaClock?
}

/**
 * The wrapper reuses the cause's message, so it reads the same as the cause.
 */
class RendererException(val type: Int, cause: Throwable, val code: Int) : Exception(cause.message, cause)

class ScrollState(@JvmField val dx: Int, @JvmField val dy: Int)

class ViewHolder(@JvmField val host: WindowHost)

/**
 * A standalone clock over the config's time source: the position is the time since the host was
 * made, and playback has ended once it reaches the config's duration.
 */
class WindowHost(val config: HostConfig) {
    @JvmField
    var format: Format? = null
    @JvmField
    var state: ReplyData? = null
    /**
     * Taken once when the host is made, so positions count from construction.
     */
    private val startMs = config.timeSourceMs()

    /**
     * Milliseconds to microseconds: 1500 ms elapsed gives 1,500,000.
     */
    fun getPositionUs(): Long = (config.timeSourceMs() - startMs) * 1000

    /**
     * A negative duration never ends. With a duration of 5,000,000 the clock ends once 5000 ms
     * have passed.
     */
    fun isEnded(): Boolean = config.durationUs >= 0 && getPositionUs() >= config.durationUs

    fun setFormat(format: Format?) {
        this.format = format
    }
}
