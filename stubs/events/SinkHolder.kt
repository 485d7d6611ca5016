// Stands in for the Flutter plugins' holder of an EventChannel's current sink.
package events

import platform.StreamSink

open class SinkHolder {
    @JvmField
    var sink: StreamSink? = null
}
