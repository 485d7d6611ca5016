// Stands in for the media player library's load error information.
package load

class ErrorInfo(@JvmField val code: Int)
