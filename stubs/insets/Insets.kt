// Replacement for the window insets builders: each gives empty insets, the platform's
// WindowInsets.Builder from API 29 and none before.
package insets

import android.view.WindowInsets

class WindowInsetsSnapshot(val insets: WindowInsets?)

open class InsetsBuilderBase {
    open fun build(): WindowInsetsSnapshot = WindowInsetsSnapshot(null)
}

open class InsetsBuilderApi29 : InsetsBuilderBase() {
    override fun build(): WindowInsetsSnapshot = WindowInsetsSnapshot(WindowInsets.Builder().build())
}

open class InsetsBuilderApi30 : InsetsBuilderApi29()

open class InsetsBuilderApi31 : InsetsBuilderApi30()

open class InsetsBuilderApi34 : InsetsBuilderApi31()

open class InsetsBuilderApi35 : InsetsBuilderApi34()

class InsetsBuilderApi36 : InsetsBuilderApi35()
