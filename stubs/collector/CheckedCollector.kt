// Stands in for kotlinx.coroutines' SafeCollector: forwards emissions until it is released.
package collector

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector

class CheckedCollector(val collector: FlowCollector<Any?>, val context: CoroutineContext) : FlowCollector<Any?> {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector was released; emission is not allowed after collect returns" }
        // Never checks context, unlike SafeCollector, which rejects emissions from another
        // coroutine context.
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}
