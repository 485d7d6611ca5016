/*
 * Stores a coroutine context as a left-leaning chain: each node pairs its newest element with the
 * context to its left, and the chain ends in a context that is not a CombinedContext. get walks
 * from the newest element leftwards, while fold visits elements from the oldest. plus and minusKey
 * build new chains rather than changing this one. equals compares element counts and then looks up
 * each element by key in the other context, so element order does not affect equality, and
 * hashCode sums the element hashes to match.
 */
package coroutine

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(
    val left: CoroutineContext,
    val element: CoroutineContext.Element,
) : CoroutineContext, Serializable {

    /**
     * left is folded first, so for [A, B] the result is operation(operation(initial, A), B).
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = operation(left.fold(initial, operation), element)

    /**
     * Walks the chain in a loop rather than by recursion and returns the first match found from
     * the newest element, handing the final lookup to the leftmost context.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this

        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) cur = next else return next[key]
        }
    }

    /**
     * Adding EmptyCoroutineContext returns this unchanged; otherwise each element of context is
     * folded into this through FoldOperation(1).
     */
    override fun plus(context: CoroutineContext): CoroutineContext = if (context === EmptyCoroutineContext) this else context.fold(this, FoldOperation(1))

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // If this node's element has the key, only this node is removed and left is returned as it
        // is.
        element[key]?.let { return left }

        val newLeft = left.minusKey(key)

        // An unchanged left keeps this node. A left that becomes empty leaves element alone: [A,
        // B] minus A's key returns B.
        return when {
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CombinedContext) {
            return false
        }

        // Both chains must have the same number of elements
        var otherSize = 2
        var otherCur: CombinedContext = other
        while (true) {
            otherCur = otherCur.left as? CombinedContext ?: break
            otherSize++
        }

        var size = 2
        var cur: CombinedContext = this
        while (true) {
            cur = cur.left as? CombinedContext ?: break
            size++
        }

        if (otherSize != size) {
            return false
        }

        // Every element of this context must be present in the other one
        var self = this

        while (true) {
            // With equal counts, finding every element of this chain in other by key means both
            // hold the same elements.
            if (other[self.element.key] != self.element) {
                return false
            }

            val next = self.left
            if (next is CombinedContext) {
                self = next
            } else {
                // The end of the chain is treated as a single Element.
                val last = next as CoroutineContext.Element
                return other[last.key] == last
            }
        }
    }

    /**
     * Summing keeps the hash independent of order, matching equals: it equals the sum of every
     * element's hash.
     */
    override fun hashCode(): Int {
        var hashCode = left.hashCode()
        hashCode += element.hashCode()
        return hashCode
    }

    /**
     * Elements appear oldest first, so a chain built from A then B prints "[A, B]".
     */
    override fun toString(): String = "[" + fold("") { acc, element -> if (acc.isEmpty()) element.toString() else "$acc, $element" } + "]"
}
