// Stands in for kotlinx.coroutines' SafeCollector: forwards emissions until it is released.
package collector

import stream.Collector
import kotlin.coroutines.CoroutineContext

class CheckedCollector(val collector: Collector, val context: CoroutineContext) : Collector {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector was released; emission is not allowed after collect returns" }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}
