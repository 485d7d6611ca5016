// Stands in for Kotlin standard-library types under other names: Result's failure and Pair.
package core

/** A failed result. */
class Failure(@JvmField val result: Result<Any?>)

class ValuePair(@JvmField val first: Any?, @JvmField val second: Any?) {
    fun toPair(): Pair<Any?, Any?> = first to second
}
