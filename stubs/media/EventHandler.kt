// Stands in for the media player library's timed metadata event handler.
package media

import timed.TimedEvent

fun interface EventHandler {
    fun onEvent(event: TimedEvent)
}
