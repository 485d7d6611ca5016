// Stands in for the Flutter embedding's MethodChannel.Result.
package pigeon

import platform.MethodResult

interface CallResult : MethodResult {
    fun notImplemented()
}
