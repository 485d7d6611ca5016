// Stands in for the test library's view matcher.
package view

import android.view.View

interface ViewMatcher {
    fun matchesAnyClass(view: View): Boolean
}
