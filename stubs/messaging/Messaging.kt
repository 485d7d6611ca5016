// Stands in for the Flutter embedding's MethodChannel and MethodCall (with the reply of a
// BasicMessageChannel handler).
package messaging

import channel.CallHandler
import channel.PlatformCall
import pigeon.CallResult
import platform.MessageCodec
import platform.MessageTransport

/** A method call, and the reply of a message handler: [reply] hands a value back. */
class ResultHandlerCall(
    method: String?,
    arguments: Any?,
    private val onReply: ((Any?) -> Unit)? = null,
) : PlatformCall(method, arguments) {
    /** The value under [key] of a map argument, null otherwise. */
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)

    fun reply(value: Any?) {
        onReply?.invoke(value)
    }
}

/** A method channel: decodes each call on [name], runs the handler and encodes its answer. */
class CommandChannel(val messenger: MessageTransport, val name: String) {
    fun setHandler(handler: CallHandler?) {
        if (handler == null) return messenger.setMessageHandler(name, null)
        messenger.setMessageHandler(name) { message, reply ->
            val call = MessageCodec.decode(message) as List<*>
            val result = object : CallResult {
                override fun success(result: Any?) = reply.reply(MessageCodec.encodeSuccess(result))
                override fun error(code: String, message: String?, details: Any?) =
                    reply.reply(MessageCodec.encodeError(code, message, details))
                override fun notImplemented() = reply.reply(null)
            }
            try {
                handler.onMethodCall(ResultHandlerCall(call[0] as String?, call[1]), result)
            } catch (e: RuntimeException) {
                // Flutter's MethodChannel also puts the exception's stack trace in this error
                // reply; this stub sends null details and no trace.
                result.error("error", e.message, null)
            }
        }
    }
}
