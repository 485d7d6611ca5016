// Stands in for kotlinx.coroutines' Flow and FlowCollector.
package stream

fun interface Collector {
    suspend fun emit(value: Any?)
}

interface AsyncSource {
    suspend fun collect(collector: Collector)
}
