/*
 * Logs failed replies under one tag, in one format for error replies and one for connection
 * errors.
 */
package pigeon

import android.util.Log
import app.bridge.FlutterErrorException
import app.bridge.InstanceManager

/** Reports a failed reply to a new-instance call of an API, in the log. */
object FlutterPigeon {
    private const val TAG = "FlutterPigeon"

    @JvmStatic
    fun reportError(error: FlutterErrorException, api: String, instanceManager: InstanceManager) {
        // Passing the exception as the throwable also logs its stack trace.
        Log.e(TAG, "$api.pigeon_newInstance failed: ${error.code}: ${error.message} (${error.details})", error)
    }

    @JvmStatic
    fun reportConnectionError(error: String, message: String, details: String, api: String, instanceManager: InstanceManager) {
        // trimEnd drops the trailing space when details is empty, so "api: e: m " becomes "api: e:
        // m".
        Log.e(TAG, "$api: $error: $message $details".trimEnd())
    }
}
