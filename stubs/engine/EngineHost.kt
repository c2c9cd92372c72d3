// Stand-in for the engine that hosts this library: it is not rebuilt. Its jni keeps the display
// metrics it was last given, for the caller to read.
package engine

import callbacks.DisplayMetricsTarget

class EngineHost : DisplayMetricsTarget {
    val jni = Jni()

    class Jni {
        var displayId = -1
        var width = 0f
        var height = 0f
        var density = 0f

        fun updateDisplayMetrics(displayId: Int, width: Float, height: Float, density: Float) {
            this.displayId = displayId
            this.width = width
            this.height = height
            this.density = density
        }
    }
}
