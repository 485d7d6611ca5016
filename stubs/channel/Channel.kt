// Stands in for the Flutter embedding's MethodCall, MethodCallHandler and the message handlers
// that the webview and player plugins register.
package channel

import messaging.ResultHandlerCall
import pigeon.CallResult

/** A method call: its name and its arguments. */
open class PlatformCall(@JvmField val method: String?, @JvmField val arguments: Any?)

/** Handles a decoded method call and answers through [result]. */
interface CallHandler {
    fun onMethodCall(call: ResultHandlerCall, result: CallResult)
}

/** Handles a decoded message; the answer goes to [reply]. */
interface MessageHandler {
    fun handle(message: Any?, reply: ResultHandlerCall)
}

/** Hands a player result to its receiver. */
interface ResultHandler {
    fun applyResult(channel: Any?)
}
