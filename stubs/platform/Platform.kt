// Stands in for the Flutter embedding's binary messenger types (BinaryMessenger, its handler, reply,
// task queue options, MethodChannel.Result, EventChannel's StreamHandler and EventSink).
package platform

import media.TaskQueue
import java.nio.ByteBuffer

/** A binary messenger: platform handlers by channel name, and messages sent to the Dart side. */
interface MessageTransport {
    fun setMessageHandler(channel: String?, handler: MessageHandler?)
    fun setMessageHandler(channel: String?, handler: MessageHandler?, taskQueue: TaskQueue?)
    fun send(channel: String?, message: ByteBuffer?)
    fun send(channel: String?, message: ByteBuffer?, callback: Reply?)
    fun makeTaskQueue(options: TaskQueueOptions?): TaskQueue
}

/** Handles one encoded message and answers it through [reply]. */
fun interface MessageHandler {
    fun onMessage(message: ByteBuffer?, reply: Reply)
}

/** Takes the encoded answer to a message; null means the handler knew no such call. */
fun interface Reply {
    fun reply(reply: ByteBuffer?)
}

class TaskQueueOptions(@JvmField val isSerial: Boolean = true)

interface MethodResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
}

interface StreamListener {
    /**
     * Flutter's StreamHandler methods also take an arguments object; these take none.
     */
    fun onListen(events: StreamSink?)
    fun onCancel()
}

/** Sends one event to the Dart side's listener. */
fun interface StreamSink {
    /**
     * Flutter's EventSink also has error and endOfStream; this one only sends.
     */
    fun send(event: Any?)
}
