// Replacement for the callback types that callers hand to AppUtils: DisplayMetricsTarget is what
// updateDisplayMetrics reports to (the engine host), ViewPredicate what containsMatchingView tests.
package callbacks

import android.view.View

interface DisplayMetricsTarget

fun interface ViewPredicate {
    fun matches(view: View): Boolean
}
