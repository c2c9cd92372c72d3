// Replacement for the window metrics helper: reads the activity's current window metrics
// (WindowManager.currentWindowMetrics, API 30 and up).
package windowbounds

import android.app.Activity
import android.graphics.Rect
import insets.WindowInsetsSnapshot

class WindowBoundsHelper {
    fun currentWindowInsets(activity: Activity): WindowInsetsSnapshot =
        WindowInsetsSnapshot(activity.windowManager.currentWindowMetrics.windowInsets)

    companion object {
        val instance = WindowBoundsHelper()

        fun currentWindowBounds(activity: Activity): Rect = activity.windowManager.currentWindowMetrics.bounds
    }
}
