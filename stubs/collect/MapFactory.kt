// Stands in for the Kotlin standard library's mapOf(vararg pairs), under another name.
package collect

import core.ValuePair

object MapFactory {
    @JvmStatic
    fun fromPairs(pairs: Array<ValuePair>): Map<Any?, Any?> = mapOf(*pairs.map { it.toPair() }.toTypedArray())
}
