/*
 * Static helpers for an Android app. They report window size and screen density to a native
 * engine, decode JPEG-style image bytes into a bitmap rotated upright by its EXIF tag, walk
 * context wrappers and theme attributes, parse dotted version strings, check index ranges, and
 * wire named message channels to API handlers. The companion functions keep no shared state. A few
 * call one another: updateDisplayMetrics uses getActivity, checkFromToIndex uses
 * outOfBoundsMessage, and failure builds the FailedOutcome that throwIfFailure later unwraps and
 * rethrows.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import callbacks.DisplayMetricsTarget
import callbacks.ViewPredicate
import channels.MessageChannel
import codecs.PresetCodec
import com.google.common.base.Strings
import com.google.common.primitives.Ints
import engine.EngineHost
import exif.ExifReader
import loading.RetryOptions
import media.DecodeErrors
import messaging.Codec
import messaging.Messenger
import outcome.FailedOutcome
import tracks.SelectedTracks
import version.ParsedVersion
import windowbounds.WindowBoundsHelper
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.ArrayList
import java.util.regex.Matcher
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class AppUtils {
    /**
     * Subclasses receive the item list here. Its elements are untyped and may be null.
     */
    abstract fun onItemsReady(items: ArrayList<Any?>)

    companion object {
        /**
         * Reports the current window size and the screen density of the hosting activity.
         */
        @JvmStatic
        fun updateDisplayMetrics(
            context: Context,
            target: DisplayMetricsTarget,
        ) {
            // Contexts that do not lead to an Activity through getActivity end the call silently,
            // so nothing is reported to the engine in that case.
            val activity: Activity = getActivity(context) ?: return
            val sdk = Build.VERSION.SDK_INT
            val rect: Rect
            // On API 30 and above the bounds come from WindowBoundsHelper. On older releases the
            // default display's real size is used as a rectangle anchored at the origin, so left
            // and top are 0 there.
            if (sdk >= Build.VERSION_CODES.R) {
                rect = WindowBoundsHelper.currentWindowBounds(activity)
            } else {
                // The display size from the old API still includes system bars, because
                // getRealSize reports the full physical size rather than the app area.
                val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = windowManager.defaultDisplay
                val point = Point()
                display.getRealSize(point)
                rect = Rect(0, 0, point.x, point.y)
            }
            val left = rect.left
            val top = rect.top
            val right = rect.right
            val bottom = rect.bottom
            // Both require calls throw IllegalArgumentException on an inverted rectangle. This
            // keeps the width and height below from going negative.
            require(left <= right) {
                "Left must be less than or equal to right, left: $left, right: $right"
            }
            require(top <= bottom) {
                "top must be less than or equal to bottom, top: $top, bottom: $bottom"
            }
            // Example: a 1080 by 2400 rectangle yields width 1080f and height 2400f. These are
            // sent with the density from the passed context's resources, for instance 2.75.
            val width = rect.width().toFloat()
            val height = rect.height().toFloat()
            // The target is cast to EngineHost on the next line, so a target of any other type
            // fails with ClassCastException. The metrics are always reported under
            // Display.DEFAULT_DISPLAY, whatever display the activity is on.
            val density = context.resources.displayMetrics.density

            (target as EngineHost).jni.updateDisplayMetrics(Display.DEFAULT_DISPLAY, width, height, density)
        }

        // Wraps a throwable so it can travel as an ordinary value. throwIfFailure later recognises
        // the wrapper and rethrows the stored error.
        @JvmStatic
        fun failure(exception: Throwable): FailedOutcome = FailedOutcome(exception)

        // Counts the positions in the selection for which isExcluded returns true at one fixed
        // moment. It then packs the total length and that count into a RetryOptions.
        @JvmStatic
        fun countActive(selection: SelectedTracks): RetryOptions {
            // The timestamp is read once, before the loop, so every index is tested against the
            // same instant. It uses the monotonic elapsed clock, which is unaffected by changes to
            // the wall clock.
            val now = SystemClock.elapsedRealtime()
            var count = 0
            val length: Int = selection.length()
            for (index in 0 until length) {
                if (selection.isExcluded(now, index)) {
                    count++
                }
            }
            // The first two constructor arguments are fixed constants. Only the length and the
            // excluded count depend on the selection, and an empty selection gives 0 and 0.
            return RetryOptions(1, 0, length, count)
        }

        // Decodes the first length bytes into a bitmap and optionally downsamples it so its
        // longest side is near maxSize. It then rotates the result by the EXIF Orientation tag. It
        // throws if the bytes cannot be decoded.
        @JvmStatic
        @Throws(IOException::class)
        fun decodeOrientedBitmap(
            bytes: ByteArray,
            length: Int,
            maxSize: Int,
        ): Bitmap {
            // A maxSize of -1 leaves the options null, which means a full-resolution decode.
            var options: BitmapFactory.Options? = null
            if (maxSize != -1) {
                val sampleOptions = BitmapFactory.Options()
                sampleOptions.inJustDecodeBounds = true

                // This first pass only fills outWidth and outHeight, because inJustDecodeBounds is
                // set; no pixels are allocated. The flag is cleared afterwards so the second
                // decode produces a real bitmap.
                BitmapFactory.decodeByteArray(bytes, 0, length, sampleOptions)
                var longestSide = Math.max(sampleOptions.outWidth, sampleOptions.outHeight)
                sampleOptions.inJustDecodeBounds = false
                sampleOptions.inSampleSize = 1
                // The sample size doubles until the halved longest side fits. Example: a
                // 4000-pixel side with maxSize 1024 goes 4000→2000 (sample 2), then 2000→1000
                // (sample 4) and stops, so the image decodes about 1000 pixels on its longest
                // side. A side already at or under maxSize keeps sample 1.
                while (longestSide > maxSize) {
                    sampleOptions.inSampleSize *= 2
                    longestSide /= 2
                }
                options = sampleOptions
            }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, length, options)
            options?.inSampleSize = 1
            // A null bitmap means the data was not a decodable image. It is turned into an
            // exception here, so callers never receive null.
            if (bitmap == null) {
                throw DecodeErrors.create(IllegalStateException(), "Could not decode image data")
            }
            val inputStream = ByteArrayInputStream(bytes)

            // Orientation 1 is the EXIF "normal" value. It stays in force when the tag is absent
            // or its value cannot be read as a number, because that NumberFormatException is
            // swallowed.
            var orientation = 1
            // The EXIF reader gets a stream over the whole array, not only the first length bytes.
            // The use block closes the stream once the reader is built.
            val exif = inputStream.use {
                ExifReader(it)
            }
            val orientationAttribute = exif.attribute("Orientation")
            if (orientationAttribute != null) {
                try {
                    orientation = orientationAttribute.intValue(exif.byteOrder)
                } catch (e: NumberFormatException) {
                }
            }

            // Maps the EXIF orientation codes to a clockwise rotation: 3 and 4 to 180, 6 and 7 to
            // 90, 5 and 8 to 270, and every other value to none. Only rotation is applied; the
            // mirrored codes get the same turn as their neighbours, with no flip.
            val degrees = when (orientation) {
                3, 4 -> {
                    180
                }
                5, 8 -> {
                    270
                }
                6, 7 -> {
                    90
                }
                else -> {
                    0
                }
            }

            // Example: orientation 6 turns a 3000 by 4000 bitmap into a new 4000 by 3000 one.
            // createBitmap handles the offset that the rotation about the origin introduces. When
            // no rotation is needed, the decoded bitmap itself is returned.
            if (degrees != 0) {
                val matrix = Matrix()
                matrix.postRotate(degrees.toFloat())
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            }
            return bitmap
        }

        // Follows the same rule as CoroutineContext.Element.get in the standard library: the
        // element answers for its own key and for no other.
        @JvmStatic
        fun getIfKeyMatches(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? =
            if (element.key == key) element else null

        // Walks down the chain of base contexts until it finds an Activity. A null context, or any
        // context that is neither an Activity nor a ContextWrapper, ends the search with null.
        @JvmStatic
        fun getActivity(context: Context?): Activity? {
            when (context) {
                is Activity -> {
                    return context
                }
                is ContextWrapper -> {
                    // Recursion depth equals the number of wrapper layers, for example a themed
                    // wrapper around an activity.
                    return getActivity(context.baseContext)
                }
                else -> return null
            }
        }

        /**
         * Returns [attr] when the current theme resolves it to a resource, otherwise [fallback].
         */
        @JvmStatic
        fun resolveThemeAttr(
            context: Context,
            attr: Int,
            fallback: Int,
        ): Int {
            val typedValue = TypedValue()
            val theme = context.theme
            // With resolveRefs set to true, references are followed to their final value.
            // resourceId is 0 when the attribute is missing from the theme or resolves to a plain
            // inline value such as a literal colour. Note that the attribute id itself is
            // returned, not the resolved resource id.
            theme.resolveAttribute(attr, typedValue, true)
            if (typedValue.resourceId != 0) {
                return attr
            }
            return fallback
        }

        // Turns an expected element count into a hash table capacity large enough to hold it
        // without resizing at a 0.75 load factor.
        @JvmStatic
        fun expandCapacity(capacity: Int): Int {
            // Negative counts pass through unchanged, so rejecting them is left to whatever
            // consumes the result.
            return if (capacity < 0) {
                capacity
            } else if (capacity < 3) {
                // Small counts just get one extra slot: 0 becomes 1 and 2 becomes 3.
                capacity + 1
            } else if (capacity < Ints.MAX_POWER_OF_TWO) {
                // capacity * 4 / 3 + 1
                ((capacity / 0.75f) + 1.0f).toInt()
            } else {
                // Counts of at least Ints.MAX_POWER_OF_TWO (1 shl 30) are capped at Int.MAX_VALUE.
                // This avoids the float division overflowing the Int range. Example for the middle
                // branch: 12 / 0.75 = 16, plus 1 gives 17.
                Int.MAX_VALUE
            }
        }

        // Follows the same rule as the standard library's minusKey: removing the element's own key
        // leaves an empty context, and any other key leaves the element as it is.
        @JvmStatic
        fun selectIfKeyMatches(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext =
            if (element.key == key) EmptyCoroutineContext else element

        // Parses "major.minor.patch" with an optional "-suffix". Example: "2.10.3-beta" gives 2,
        // 10, 3 and "beta", and "2.10.3" gives an empty suffix.
        @JvmStatic
        fun parseVersion(s: String?): ParsedVersion? {
            // Null, empty and whitespace-only input return null before any regex work.
            if (s.isNullOrBlank()) return null
            // The minor and patch groups are not optional, so "2.10" or "2" return null. matches()
            // requires the whole string to fit, so trailing text without a leading dash also
            // fails.
            val matcher: Matcher =
                "(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?".toPattern().matcher(s)
            return if (!matcher.matches()) {
                null
            } else {
                // Digit runs too large for Int make toInt throw NumberFormatException instead of
                // returning null.
                val groupMajor = matcher.group(1)?.toInt()
                val groupMinor = matcher.group(2)?.toInt()
                val groupPatch = matcher.group(3)?.toInt()
                // The elvis returns only satisfy the nullable group types. After a successful
                // match all three numeric groups are always present.
                ParsedVersion(groupMajor ?: return null, groupMinor ?: return null, groupPatch ?: return null, matcher.group(4) ?: "")
            }
        }

        // Registers the scroll and view-setting channels on the messenger, one MessageChannel per
        // operation name, all sharing one codec.
        @JvmStatic
        fun setUpScrollChannels(
            binaryMessenger: Messenger,
            viewApi: ViewApi?,
        ) {
            // When no api or registrar is available, a PresetCodec is used. This lets the channels
            // still be created so their handlers can be cleared.
            val codec: Codec =
                if (viewApi != null && viewApi.registrar != null) viewApi.registrar.createCodec() else PresetCodec(3)
            val scrollToChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.scrollTo",
                codec,
                null
            )
            // Each channel gets a ViewApiHandler built from the same api and its own integer, 0
            // through 6 in registration order. With a null api, every channel's handler is set to
            // null instead.
            if (viewApi != null) {
                val channelHandler = ViewApiHandler(viewApi, 0)
                scrollToChannel.setHandler(channelHandler)
            } else {
                scrollToChannel.setHandler(null)
            }
            val scrollByChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.scrollBy",
                codec,
                null
            )
            if (viewApi != null) {
                val channelHandler = ViewApiHandler(viewApi, 1)
                scrollByChannel.setHandler(channelHandler)
            } else {
                scrollByChannel.setHandler(null)
            }
            val getScrollPositionChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.getScrollPosition",
                codec,
                null
            )
            if (viewApi != null) {
                val channelHandler = ViewApiHandler(viewApi, 2)
                getScrollPositionChannel.setHandler(channelHandler)
            } else {
                getScrollPositionChannel.setHandler(null)
            }
            val setVerticalScrollBarEnabledChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setVerticalScrollBarEnabled",
                codec,
                null
            )
            if (viewApi != null) {
                val channelHandler = ViewApiHandler(viewApi, 3)
                setVerticalScrollBarEnabledChannel.setHandler(channelHandler)
            } else {
                setVerticalScrollBarEnabledChannel.setHandler(null)
            }
            val setHorizontalScrollBarEnabledChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setHorizontalScrollBarEnabled",
                codec,
                null
            )
            if (viewApi != null) {
                val channelHandler = ViewApiHandler(viewApi, 4)
                setHorizontalScrollBarEnabledChannel.setHandler(channelHandler)
            } else {
                setHorizontalScrollBarEnabledChannel.setHandler(null)
            }
            val setOverScrollModeChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setOverScrollMode",
                codec,
                null
            )
            if (viewApi != null) {
                val channelHandler = ViewApiHandler(viewApi, 5)
                setOverScrollModeChannel.setHandler(channelHandler)
            } else {
                setOverScrollModeChannel.setHandler(null)
            }
            val setInsetListenerToSetInsetsToZeroChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setInsetListenerToSetInsetsToZero",
                codec,
                null
            )
            if (viewApi != null) {
                val channelHandler = ViewApiHandler(viewApi, 6)
                setInsetListenerToSetInsetsToZeroChannel.setHandler(channelHandler)
            } else {
                setInsetListenerToSetInsetsToZeroChannel.setHandler(null)
            }
        }

        // Registers one MessageChannel per WebView operation name on the messenger, all sharing
        // one codec. Each channel gets a WebViewApiHandler for the same api, or a null handler
        // when the api is null.
        @JvmStatic
        fun setUpWebViewChannels(
            binaryMessenger: Messenger,
            webViewApi: WebViewApi?,
        ) {
            // The codec is chosen the same way as for the scroll channels: the registrar's codec
            // when available, otherwise a PresetCodec.
            val codec: Codec =
                if (webViewApi != null && webViewApi.registrar != null) webViewApi.registrar.createCodec() else PresetCodec(3)
            val pigeon_defaultConstructorChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor",
                codec,
                null
            )
            // The integer given to each WebViewApiHandler is fixed per channel name and does not
            // follow registration order; for example, goForward gets 11 and setDownloadListener
            // gets 1. When channels are added or reordered, each must keep its number.
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 0)
                pigeon_defaultConstructorChannel.setHandler(channelHandler)
            } else {
                pigeon_defaultConstructorChannel.setHandler(null)
            }
            val settingsChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.settings",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 2)
                settingsChannel.setHandler(channelHandler)
            } else {
                settingsChannel.setHandler(null)
            }
            val loaddataChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.loadData",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 6)
                loaddataChannel.setHandler(channelHandler)
            } else {
                loaddataChannel.setHandler(null)
            }
            val loaddatawithbaseurlChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.loadDataWithBaseUrl",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 7)
                loaddatawithbaseurlChannel.setHandler(channelHandler)
            } else {
                loaddatawithbaseurlChannel.setHandler(null)
            }
            val loadurlChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.loadUrl",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 8)
                loadurlChannel.setHandler(channelHandler)
            } else {
                loadurlChannel.setHandler(null)
            }
            val postUrlChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.postUrl",
                codec,
                null)
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 9)
                postUrlChannel.setHandler(channelHandler)
            } else {
                postUrlChannel.setHandler(null)
            }
            val getUrlChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.getUrl",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 10)
                getUrlChannel.setHandler(channelHandler)
            } else {
                getUrlChannel.setHandler(null)
            }
            val canGoBackChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.canGoBack",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 12)
                canGoBackChannel.setHandler(channelHandler)
            } else {
                canGoBackChannel.setHandler(null)
            }
            val canGoForwardChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.canGoForward",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 13)
                canGoForwardChannel.setHandler(channelHandler)
            } else {
                canGoForwardChannel.setHandler(null)
            }
            val goBackChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.goBack",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 14)
                goBackChannel.setHandler(channelHandler)
            } else {
                goBackChannel.setHandler(null)
            }
            val goForwardChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.goForward",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 11)
                goForwardChannel.setHandler(channelHandler)
            } else {
                goForwardChannel.setHandler(null)
            }
            val reloadChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.reload",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 15)
                reloadChannel.setHandler(channelHandler)
            } else {
                reloadChannel.setHandler(null)
            }
            val clearCacheChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.clearCache",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 16)
                clearCacheChannel.setHandler(channelHandler)
            } else {
                clearCacheChannel.setHandler(null)
            }
            val evaluateJavascriptChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.evaluateJavascript",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 17)
                evaluateJavascriptChannel.setHandler(channelHandler)
            } else {
                evaluateJavascriptChannel.setHandler(null)
            }
            val getTitleChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.getTitle",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 18)
                getTitleChannel.setHandler(channelHandler)
            } else {
                getTitleChannel.setHandler(null)
            }
            val setWebContentsDebuggingEnabledChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.setWebContentsDebuggingEnabled",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 19)
                setWebContentsDebuggingEnabledChannel.setHandler(channelHandler)
            } else {
                setWebContentsDebuggingEnabledChannel.setHandler(null)
            }
            val setWebViewClientChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.setWebViewClient",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 20)
                setWebViewClientChannel.setHandler(channelHandler)
            } else {
                setWebViewClientChannel.setHandler(null)
            }
            val addJavaScriptChannelChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.addJavaScriptChannel",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 21)
                addJavaScriptChannelChannel.setHandler(channelHandler)
            } else {
                addJavaScriptChannelChannel.setHandler(null)
            }
            val removeJavaScriptChannelChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.removeJavaScriptChannel",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 22)
                removeJavaScriptChannelChannel.setHandler(channelHandler)
            } else {
                removeJavaScriptChannelChannel.setHandler(null)
            }
            val setDownloadListenerChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.setDownloadListener",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 1)
                setDownloadListenerChannel.setHandler(channelHandler)
            } else {
                setDownloadListenerChannel.setHandler(null)
            }
            val setWebChromeClientChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.setWebChromeClient",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 3)
                setWebChromeClientChannel.setHandler(channelHandler)
            } else {
                setWebChromeClientChannel.setHandler(null)
            }
            val setBackgroundColorChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.setBackgroundColor",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 4)
                setBackgroundColorChannel.setHandler(channelHandler)
            } else {
                setBackgroundColorChannel.setHandler(null)
            }
            val destroyChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebView.destroy",
                codec,
                null
            )
            if (webViewApi != null) {
                val channelHandler = WebViewApiHandler(webViewApi, 5)
                destroyChannel.setHandler(channelHandler)
            } else {
                destroyChannel.setHandler(null)
            }
        }

        // Rethrows the error held in a FailedOutcome, such as one made by failure. Any other
        // value, including null, returns normally.
        @JvmStatic
        fun throwIfFailure(value: Any?) {
            if (value is FailedOutcome) {
                throw value.error
            }
        }

        /**
         * Returns true if [view] or any view below it matches [predicate].
         */
        @JvmStatic
        fun containsMatchingView(
            view: View?,
            predicate: ViewPredicate
        ): Boolean {
            // Searches depth-first in pre-order: a view is tested before its children, and the
            // first match ends the whole search.
            if (view == null) return false
            return if (predicate.matches(view)) {
                true
            } else if (view is ViewGroup) {
                // Children are read by index on every pass, so the loop follows childCount as it
                // is when each child is reached. A null child counts as no match.
                var index = 0
                while (index < view.childCount) {
                    if (containsMatchingView(view.getChildAt(index), predicate)) {
                        return true
                    }
                    index++
                }
                false
            } else {
                false
            }
        }

        // Throws IndexOutOfBoundsException unless 0 <= index < size. Example: index 5 with size 5
        // gives "index (5) must be less than size (5)".
        @JvmStatic
        fun checkIndex(
            index: Int,
            size: Int,
        ) {
            val s: String
            // A negative index is reported before size is checked, so index -1 with size -3 still
            // gives the "must not be negative" message.
            if (index < 0 || index >= size) {
                if (index < 0) {
                    s = Strings.lenientFormat("%s (%s) must not be negative", "index", index)
                } else {
                    // A negative size is only detected when the index is not negative. Index 0
                    // with size -1 throws IllegalArgumentException rather than
                    // IndexOutOfBoundsException.
                    if (size < 0) {
                        throw IllegalArgumentException("negative size: $size")
                    }
                    s = Strings.lenientFormat(
                        "%s (%s) must be less than size (%s)",
                        "index",
                        index,
                        size
                    )
                }
                throw IndexOutOfBoundsException(s)
            }
        }

        // Accepts a range only when 0 <= start <= end <= size, so an empty range with start equal
        // to end is allowed.
        @JvmStatic
        fun checkFromToIndex(
            start: Int,
            end: Int,
            size: Int,
        ) {
            // The message picks the first problem found. Example: start 3, end 2, size 5 reports
            // the end being before the start; start 6 with size 5 reports the start; start 1 with
            // end 7 reports the end.
            val str: String?
            if (start !in 0..end || end > size) {
                if (start in 0..size) {
                    if (end in 0..size) {
                        str = Strings.lenientFormat("end index (%s) must not be less than start index (%s)", end, start)
                    } else {
                        str = outOfBoundsMessage(end, "end index", size)
                    }
                } else {
                    str = outOfBoundsMessage(start, "start index", size)
                }
                throw IndexOutOfBoundsException(str)
            }
        }

        // Builds the message only and never throws IndexOutOfBoundsException itself. It does throw
        // IllegalArgumentException for a negative size when the index is not negative.
        @JvmStatic
        fun outOfBoundsMessage(
            index: Int,
            desc: String,
            size: Int,
        ): String {
            // A negative index is reported before the size is examined. Example: index -2 with
            // desc "start index" gives "start index (-2) must not be negative", whatever the size
            // is.
            if (index < 0) {
                return Strings.lenientFormat("%s (%s) must not be negative", desc, index)
            } else if (size < 0) {
                throw IllegalArgumentException("negative size: $size")
            } else {
                return Strings.lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size)
            }
        }
    }
}
