/*
 * Small holder types the channel handlers are built on: the disposable contract, an error carried
 * back to the Dart side as its own code, message and details, holders that bind a handler to its
 * instance manager or channel state, and a dispatcher that sends events to the Dart side.
 */
package app.bridge

import events.SinkHolder

/** An instance that is torn down when the Dart side removes it. */
interface Disposable {
    fun destroy()
}

/** An error with its own code, message and details, replied to the Dart side as they are. */
class FlutterErrorException(val code: String, override val message: String?, val details: Any?) : Throwable(message)

/** Where an API's handlers find their instance manager. */
class Registrar(@JvmField val manager: Any?)

class ChannelState(@JvmField val registrar: Registrar)

/** Creates results for the API whose state it is bound to. */
class ChannelResultFactory(@JvmField val state: ChannelState)

class WebViewHolder(@JvmField val instanceManager: InstanceManager)

/** Sends events to the Dart side through the sink that the event channel's listener holds. */
class EventDispatcher : SinkHolder() {
    fun dispatch(event: Map<*, *>) {
        // While no listener holds a sink, the event is dropped without error.
        sink?.send(event)
    }
}
