/*
 * One fold step for adding a context element, so that the newest element for a key wins and sits
 * last in the combined context.
 */
package coroutine

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The fold step of CombinedContext.plus (kind 1): the element's key is dropped from the context
 * built so far, and the element is put last; when nothing else is left it stands alone.
 */
class FoldOperation(val kind: Int) : (CoroutineContext, CoroutineContext.Element) -> CoroutineContext {
    override fun invoke(acc: CoroutineContext, element: CoroutineContext.Element): CoroutineContext {
        val rest = acc.minusKey(element.key)
        // With acc A+B and element B2 sharing B's key, rest is A and the result is
        // CombinedContext(A, B2). With acc B alone, rest is empty and B2 is returned by itself.
        return if (rest === EmptyCoroutineContext) element else CombinedContext(rest, element)
    }
}
