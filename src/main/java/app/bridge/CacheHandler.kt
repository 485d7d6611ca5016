/*
 * Answers a channel message by either removing one instance from the manager or emptying all of
 * its tables, with strategy 0 choosing removal and any other value choosing clearing. Both paths
 * catch any Throwable and send one list through reply. On success that list holds a single null.
 * On failure it holds three elements: an error code or class name, a message, and details.
 */
package app.bridge

import android.util.Log
import channel.MessageHandler
import messaging.ResultHandlerCall

/** Removes a single instance from, or clears, the [manager] depending on [strategy]. */
class CacheHandler(val manager: InstanceManager, val strategy: Int) :
    MessageHandler {

    override fun handle(message: Any?, reply: ResultHandlerCall) {
        when (strategy) {
            0 -> { // remove
                @Suppress("UNCHECKED_CAST")
                val args = message as List<Any?>
                // The identifier is read as Number and widened to Long, so both Int and Long
                // encodings work. A missing or non-number first element throws before the try
                // block, so handle exits with that exception and reply is never called.
                val identifierArg = (args[0] as Number).toLong()
                val wrapped: List<Any?> = try {
                    // prepareRemoval runs inside the try, so a failure here is also returned as an
                    // error list.
                    manager.prepareRemoval()
                    val instance = manager.removeInstance(identifierArg)
                    // Only instances that implement Disposable are destroyed; any other instance
                    // is simply dropped from the manager.
                    if (instance is Disposable) instance.destroy()
                    // This also drops the identifier from strongInstances; if it has no entry
                    // there, nothing changes.
                    manager.strongInstances.remove(identifierArg)
                    listOf(null)
                } catch (exception: Throwable) {
                    // A FlutterErrorException passes on its own code, message and details. Any
                    // other Throwable becomes its simple class name, its toString text, and one
                    // string that joins the cause with the stack trace.
                    if (exception is FlutterErrorException) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception::class.java.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(
                                exception
                            )
                        )
                    }
                }
                reply.reply(wrapped)
            }
            else -> { // clear
                val wrapped: List<Any?> = try {
                    // The four tables are emptied in this order. If one clear throws, the tables
                    // before it stay empty and the caller gets the error list.
                    manager.instanceIds.clear()
                    manager.weakInstances.clear()
                    manager.strongInstances.clear()
                    manager.referenceIds.clear()
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is FlutterErrorException) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception::class.java.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(
                                exception
                            )
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }
}
