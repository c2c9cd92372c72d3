/*
 * Checks AppUtils helpers under Robolectric, with native graphics so that bitmap pixels,
 * compression and decoding run on real graphics code. Each test builds its own inputs: activities
 * from Robolectric, callbacks as anonymous objects, and JPEGs with a hand-made EXIF segment. It
 * then compares the helper's result or thrown message with fixed expectations.
 */
package app.util

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import engine.EngineHost
import loading.RetryOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tracks.SelectedTracks
import version.ParsedVersion
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppUtilsTest {
    /**
     * A context element whose key is its own companion. getIfKeyMatches and selectIfKeyMatches can
     * then be tried with the matching key and with OtherKey, a second key for the same element
     * type.
     */
    private class Marker : AbstractCoroutineContextElement(Marker) {
        companion object Key : CoroutineContext.Key<Marker>
    }

    private object OtherKey : CoroutineContext.Key<Marker>

    @Test
    @Config(qualifiers = "w400dp-h600dp-xhdpi")
    fun updateDisplayMetricsReportsTheActivityWindow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = EngineHost()
        AppUtils.updateDisplayMetrics(ContextWrapper(activity), host)
        /**
         * At xhdpi density 2, a 400 by 600 dp window becomes 800 by 1200 pixels on display 0.
         */
        assertEquals(listOf(0f, 800f, 1200f, 2f), host.jni.run { listOf(displayId.toFloat(), width, height, density) })

        val unreported = EngineHost()
        /**
         * The application context leads to no Activity, so nothing is reported and displayId keeps
         * the Jni default of -1.
         */
        AppUtils.updateDisplayMetrics(activity.applicationContext, unreported)
        assertEquals(-1, unreported.jni.displayId)
    }

    @Test
    fun throwIfFailureRethrowsOnlyTheWrappedError() {
        val error = IllegalStateException("failed")
        // assertSame requires the very error object inside the failure to be rethrown. The plain
        // value and null must pass without throwing.
        assertSame(error, assertThrows(IllegalStateException::class.java) { AppUtils.throwIfFailure(AppUtils.failure(error)) })
        AppUtils.throwIfFailure("value")
        AppUtils.throwIfFailure(null)
    }

    @Test
    fun countActiveCountsExcludedTracks() {
        val selection = object : SelectedTracks {
            override fun length() = 5

            override fun isExcluded(nowMs: Long, index: Int) = index % 2 == 1
        }
        // Five tracks with odd indices excluded: indices 1 and 3, so 2 of 5. The expected options
        // give one location with none excluded.
        assertEquals(RetryOptions(1, 0, 5, 2), AppUtils.countActive(selection))
    }

    @Test
    fun getIfKeyMatchesGivesTheElementOnlyForItsKey() {
        val element = Marker()
        assertSame(element, AppUtils.getIfKeyMatches(element, Marker))
        assertNull(AppUtils.getIfKeyMatches(element, OtherKey))
    }

    @Test
    fun selectIfKeyMatchesDropsTheElementOfTheKey() {
        val element = Marker()
        assertSame(EmptyCoroutineContext, AppUtils.selectIfKeyMatches(element, Marker))
        assertSame(element, AppUtils.selectIfKeyMatches(element, OtherKey))
    }

    @Test
    fun getActivityWalksWrappedContexts() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Two wrapper layers must still reach the activity. The application context and null give
        // null.
        assertSame(activity, AppUtils.getActivity(ContextWrapper(ContextWrapper(activity))))
        assertNull(AppUtils.getActivity(activity.applicationContext))
        assertNull(AppUtils.getActivity(null))
    }

    @Test
    fun resolveThemeAttrFallsBackWithoutAResource() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attr = android.R.attr.textAppearance
        // textAppearance resolves in the activity's theme, and the expected value is the attribute
        // id itself. The second id is expected to fall back to the default 7.
        assertEquals(attr, AppUtils.resolveThemeAttr(activity, attr, 7))
        assertEquals(7, AppUtils.resolveThemeAttr(activity, 0x7f010001, 7))
    }

    @Test
    fun expandCapacityAllowsForTheLoadFactor() {
        // The expected values fit size / 0.75 + 1 rounded down: 12 gives 17 and 2 gives 3. A
        // negative size is expected unchanged, and 1 shl 30 is expected to cap at Int.MAX_VALUE.
        assertEquals(listOf(17, 3, -4, Int.MAX_VALUE), listOf(12, 2, -4, 1 shl 30).map(AppUtils::expandCapacity))
    }

    @Test
    fun parseVersionNeedsMajorMinorAndPatch() {
        // Everything after the hyphen is kept whole as preRelease, and it is empty without a
        // hyphen.
        assertEquals(ParsedVersion(2, 10, 3, "beta.1"), AppUtils.parseVersion("2.10.3-beta.1"))
        assertEquals(ParsedVersion(1, 0, 7, ""), AppUtils.parseVersion("1.0.7"))
        // Fewer or more than three numbers, a leading v, blank input and null all give null. Each
        // input is the assertion message, so a failure names it.
        listOf(null, " ", "1.2", "1.2.3.4", "v1.2.3").forEach { assertNull(it, AppUtils.parseVersion(it)) }
    }

    @Test
    fun containsMatchingViewSearchesTheWholeTree() {
        val context = RuntimeEnvironment.getApplication()
        val root = LinearLayout(context)
        root.addView(View(context))
        root.addView(FrameLayout(context).apply { addView(TextView(context)) })
        // The TextView sits inside a nested FrameLayout, so finding it needs more than the root's
        // direct children.
        assertTrue(AppUtils.containsMatchingView(root) { it is TextView })
        assertFalse(AppUtils.containsMatchingView(root) { it is Button })
        assertFalse(AppUtils.containsMatchingView(null) { true })
    }

    @Test
    fun checkIndexReportsNegativeIndexThenSize() {
        AppUtils.checkIndex(4, 5)
        // With both index and size negative, the index message comes out, so a negative index is
        // reported before a negative size.
        assertEquals("index (-1) must not be negative", outOfBounds { AppUtils.checkIndex(-1, -5) })
        assertEquals("index (5) must be less than size (5)", outOfBounds { AppUtils.checkIndex(5, 5) })
        // A negative size with an index of 0 throws IllegalArgumentException, not
        // IndexOutOfBoundsException.
        assertEquals("negative size: -2", assertThrows(IllegalArgumentException::class.java) { AppUtils.checkIndex(0, -2) }.message)
    }

    @Test
    fun checkFromToIndexReportsStartThenEndThenOrder() {
        // start == end == size is allowed: an empty range at the end passes.
        AppUtils.checkFromToIndex(5, 5, 5)
        // End 3 is also below start 7, yet the start message wins, so the start is checked first.
        assertEquals("start index (7) must not be greater than size (5)", outOfBounds { AppUtils.checkFromToIndex(7, 3, 5) })
        assertEquals("end index (-1) must not be negative", outOfBounds { AppUtils.checkFromToIndex(1, -1, 5) })
        // Both ends lie inside size 10, so only their order fails, and it is reported last.
        assertEquals("end index (3) must not be less than start index (5)", outOfBounds { AppUtils.checkFromToIndex(5, 3, 10) })
        assertThrows(IllegalArgumentException::class.java) { AppUtils.outOfBoundsMessage(1, "end index", -1) }
    }

    @Test
    fun decodeOrientedBitmapDownsamplesAndRotatesByExif() {
        // Red on the left, blue on the right: turned 90 degrees clockwise, red is on top.
        val image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.BLUE)
        for (x in 0 until 200) for (y in 0 until 200) image.setPixel(x, y, Color.RED)
        val bigEndian = jpegWithOrientation(image, ByteOrder.BIG_ENDIAN)
        // Orientation 6 swaps the sides, so 400 by 200 becomes 200 by 400. A limit of 100 is
        // expected to give 50 by 100, half of each side.
        val small = AppUtils.decodeOrientedBitmap(bigEndian, bigEndian.size, 100)
        assertEquals(listOf(50, 100), listOf(small.width, small.height))
        // After the turn, the red half is on top, so pixel (25, 10) must be more red than blue.
        assertTrue(Color.red(small.getPixel(25, 10)) > Color.blue(small.getPixel(25, 10)))

        val littleEndian = jpegWithOrientation(image, ByteOrder.LITTLE_ENDIAN)
        // A limit of -1 keeps the full size. The little-endian EXIF must be read the same way,
        // giving 200 by 400.
        val full = AppUtils.decodeOrientedBitmap(littleEndian, littleEndian.size, -1)
        assertEquals(listOf(200, 400), listOf(full.width, full.height))

        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // A PNG carries no EXIF orientation, so it stays 400 by 200. A limit of 1000 is larger
        // than the image and keeps it at full size.
        val upright = AppUtils.decodeOrientedBitmap(png, png.size, 1000)
        assertEquals(listOf(400, 200), listOf(upright.width, upright.height))

        val noImage = "no image".toByteArray()
        val error = assertThrows(IOException::class.java) { AppUtils.decodeOrientedBitmap(noImage, noImage.size, 100) }
        assertEquals("Could not decode image data", error.message)
    }

    /**
     * Runs the check, requires an IndexOutOfBoundsException and gives back its message.
     */
    private fun outOfBounds(check: () -> Unit): String? = assertThrows(IndexOutOfBoundsException::class.java, check).message

    /** A JPEG of [image] whose APP1 segment gives EXIF orientation 6 in the given byte order. */
    private fun jpegWithOrientation(image: Bitmap, order: ByteOrder): ByteArray {
        val jpeg = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // The TIFF header is the byte-order mark, 42 and a first-IFD offset of 8. One 12-byte
        // entry follows: tag 0x0112, type 3 (SHORT), count 1, value 6 padded to four bytes, then a
        // zero next-IFD offset. 2 + 2 + 4 + 2 + 12 + 4 = 26 bytes.
        val tiff = ByteBuffer.allocate(26).order(order)
            .put((if (order == ByteOrder.BIG_ENDIAN) "MM" else "II").toByteArray()).putShort(42).putInt(8)
            .putShort(1).putShort(0x0112).putShort(3).putInt(1).putShort(6).putShort(0).putInt(0)
        // Length 34 counts its own 2 bytes, the six-byte Exif header and the 26 TIFF bytes. With
        // the 2-byte marker, the segment is 36 bytes.
        val app1 = ByteBuffer.allocate(36).putShort(0xFFE1.toShort()).putShort(34)
            .put("Exif\u0000\u0000".toByteArray()).put(tiff.array())
        // The segment goes right after the SOI marker, the first two bytes, so it is the first
        // segment a reader meets.
        return jpeg.copyOfRange(0, 2) + app1.array() + jpeg.copyOfRange(2, jpeg.size)
    }
}
