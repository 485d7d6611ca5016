/*
 * Holds the audio session's output capabilities and a listener list. Events fan out to every
 * listener in the order the listeners were added, and refresh only counts requests.
 */
package audio

/** The player's audio session: the output capabilities it plays for, and its listeners. */
class AudioSession(var capabilities: RouteHolder?) {
    /** Listeners of the session's events. */
    class Listeners {
        private val listeners = ArrayList<(Int, RouteMessage) -> Unit>()

        fun add(listener: (Int, RouteMessage) -> Unit) {
            listeners.add(listener)
        }

        fun sendEvent(flag: Int, event: RouteMessage) {
            // Listeners run in the order they were added. One that throws stops the ones after it.
            listeners.forEach { it(flag, event) }
        }
    }

    /**
     * Nullable, so a caller can detach all listeners at once by setting it to null.
     */
    var listeners: Listeners? = Listeners()
    var refreshCount = 0

    /** Marks the session for reconfiguration against the new output. */
    fun refresh() {
        // Only the count changes here; acting on it is up to whoever reads refreshCount.
        refreshCount++
    }
}

/** An event of the audio session; kind 3 says the output capabilities changed. */
data class RouteMessage(val kind: Int)
