// Stands in for the Flutter embedding's EventChannel: "listen" calls onListen with a sink that
// sends each event to the Dart side, "cancel" calls onCancel.
package platform

class EventChannel(val messenger: MessageTransport, val name: String) {
    fun setStreamHandler(listener: StreamListener?) {
        if (listener == null) return messenger.setMessageHandler(name, null)
        val sink = StreamSink { event -> messenger.send(name, MessageCodec.encodeSuccess(event)) }
        messenger.setMessageHandler(name) { message, reply ->
            val call = MessageCodec.decode(message) as List<*>
            try {
                // Unlike Flutter's EventChannel, listen never cancels an active stream first, and
                // cancel without one is not an error.
                when (call[0]) {
                    "listen" -> listener.onListen(sink)
                    "cancel" -> listener.onCancel()
                    else -> return@setMessageHandler reply.reply(null)
                }
                reply.reply(MessageCodec.encodeSuccess(null))
            } catch (e: RuntimeException) {
                reply.reply(MessageCodec.encodeError("error", e.message, null))
            }
        }
    }
}
