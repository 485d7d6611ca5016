// Stands in for the media player library's timed metadata events and the sink that buffers them.
package timed

class TimedEvent(
    @JvmField val time: Long,
    @JvmField val mediaType: String?,
    @JvmField val data: ByteArray,
    @JvmField val position: Long,
)

class TimedPayload(@JvmField val id: Long, @JvmField val content: Any?)

/** Buffers payloads and emits them to [listener] once the position reaches [threshold]. */
class TimedEventSink(@JvmField var threshold: Long, private val listener: (TimedPayload) -> Unit) {
    @JvmField
    val payloads = ArrayList<TimedPayload>()

    fun emit(payload: TimedPayload) = listener(payload)
}
