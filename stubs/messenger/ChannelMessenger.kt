// Stands in for the Flutter engine's in-process messenger (DartExecutor): it keeps the platform
// handler of each channel, carries the Dart side's messages to them and their replies back, and
// carries what the platform sends to the Dart side's receivers.
package messenger

import media.TaskQueue
import platform.MessageHandler
import platform.Reply
import platform.TaskQueueOptions
import java.nio.ByteBuffer
import java.util.concurrent.Executors

class ChannelMessenger {
    private val handlers = HashMap<String, Pair<MessageHandler, TaskQueue?>>()
    private val dartReceivers = HashMap<String, (ByteBuffer?) -> Unit>()

    fun setMessageHandler(channel: String?, handler: MessageHandler?, queue: TaskQueue?) {
        if (handler == null) handlers.remove(channel) else handlers[channel!!] = handler to queue
    }

    fun hasHandler(channel: String): Boolean = handlers.containsKey(channel)

    /** The platform sends to the Dart side: the receiver of [channel] gets it; no receiver drops it. */
    fun send(channel: String?, message: ByteBuffer?, reply: Reply?) {
        val receiver = dartReceivers[channel]
        receiver?.invoke(message)
        // The reply always gets null, even when a receiver took the message; Flutter's engine
        // passes on the Dart handler's answer.
        reply?.reply(null)
    }

    fun makeTaskQueue(options: TaskQueueOptions?): TaskQueue =
        TaskQueue(if (options?.isSerial == false) Executors.newCachedThreadPool() else Executors.newSingleThreadExecutor())

    /** The Dart side listens on [channel] for what the platform sends there. */
    fun setDartReceiver(channel: String, receiver: ((ByteBuffer?) -> Unit)?) {
        if (receiver == null) dartReceivers.remove(channel) else dartReceivers[channel] = receiver
    }

    /** The Dart side sends [message] on [channel]; [reply] gets the answer, null when no handler is set. */
    fun sendFromDart(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) {
        val (handler, queue) = handlers[channel] ?: return reply(null)
        val run = Runnable { handler.onMessage(message) { reply(it) } }
        if (queue != null) queue.executor.execute(run) else run.run()
    }
}
