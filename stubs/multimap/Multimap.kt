// Stands in for Guava's ListMultimap builder pieces: argument checks, the key map, and the list of
// values of one key.
package multimap

object Checks {
    @JvmStatic
    fun checkEntry(key: Any?, value: Any?) {
        if (key == null) throw NullPointerException("null key in entry: null=$value")
        if (value == null) throw NullPointerException("null value in entry: $key=null")
    }

    @JvmStatic
    fun checkNonNegative(name: String, value: Int): Int {
        require(value >= 0) { "$name cannot be negative but was: $value" }
        return value
    }
}

/** Keys in insertion order, each to its values. */
class EntryMap : LinkedHashMap<String, ValueBuilder>() {
    companion object {
        @JvmStatic
        fun create() = EntryMap()
    }
}

interface ValueBuilder {
    fun add(value: Any?): ValueBuilder
}

class ValueListBuilder(expectedSize: Int) : ValueBuilder {
    @JvmField
    val values = ArrayList<Any?>(Checks.checkNonNegative("expectedSize", expectedSize))

    override fun add(value: Any?): ValueBuilder {
        values.add(value)
        return this
    }
}
