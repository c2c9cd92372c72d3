// Replacement for the window metrics helper: reads the activity's current window bounds
// (WindowManager.currentWindowMetrics, API 30 and up).
package windowbounds

import android.app.Activity
import android.graphics.Rect

object WindowBoundsHelper {
    fun currentWindowBounds(activity: Activity): Rect = activity.windowManager.currentWindowMetrics.bounds
}
