/*
 * Drives the WebView and View handlers end to end through the in-process EngineMessenger. send
 * encodes arguments with the registrar's codec, so a registered WebView travels as its identifier,
 * and it decodes each reply into replies.
 */
package app.util

import android.webkit.WebView
import engine.EngineMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val messenger = EngineMessenger()
    private val registrar = InstanceRegistrar(RuntimeEnvironment.getApplication())
    private val codec = registrar.createCodec()
    private val replies = ArrayList<Any?>()

    /** Sends the arguments as the other side of the app does, and gives the last reply so far. */
    private fun send(channel: String, vararg args: Any?): Any? {
        val message = codec.encodeMessage(args.toList())
        // Synchronous handlers reply during this call, so the last entry is this message's reply.
        // A channel with no handler gets null.
        messenger.send("dev.flutter.pigeon.webview_flutter_android.$channel", message) { replies.add(codec.decodeMessage(it)) }
        return replies.lastOrNull()
    }

    private fun newWebView(): WebView {
        AppUtils.setUpWebViewChannels(messenger, WebViewApi(registrar))
        // The constructor message carries only the new identifier 1, which the handler reads as
        // args[0].
        assertEquals(listOf(null), send("WebView.pigeon_defaultConstructor", 1L))
        return registrar.instance(1L) as WebView
    }

    @Test
    fun webViewChannelsRunTheirOperations() {
        val webView = newWebView()
        send("WebView.loadUrl", webView, "https://example.com/", mapOf<String, String>())
        assertEquals(listOf("https://example.com/"), send("WebView.getUrl", webView))

        send("WebView.evaluateJavascript", webView, "1 + 1")
        // The constructor, loadUrl and getUrl have replied, but evaluateJavascript has not yet, so
        // there are three replies.
        assertEquals(3, replies.size)
        // Calling the callback that Robolectric recorded sends the deferred reply.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("2")
        assertEquals(listOf("2"), replies.last())
    }

    @Test
    fun viewChannelsRunTheirOperations() {
        val view = newWebView()
        AppUtils.setUpScrollChannels(messenger, ViewApi(registrar))
        send("View.scrollTo", view, 30L, 40L)
        assertEquals(listOf(listOf(30L, 40L)), send("View.getScrollPosition", view))
    }

    @Test
    fun errorsReplyAsAListAndANullApiClearsTheHandlers() {
        AppUtils.setUpScrollChannels(messenger, ViewApi(registrar))
        // A String where a View is expected fails the cast in run. The reply is therefore the
        // three-element error list, with null last.
        val error = send("View.scrollBy", "no view", 1L, 2L) as List<*>
        assertEquals(listOf("ClassCastException", null), listOf(error[0], error[2]))

        // A null api unregisters every View channel, so each send gets the messenger's null reply.
        AppUtils.setUpScrollChannels(messenger, null)
        for (name in listOf("scrollTo", "scrollBy", "getScrollPosition", "setVerticalScrollBarEnabled",
                "setHorizontalScrollBarEnabled", "setOverScrollMode", "setInsetListenerToSetInsetsToZero")) {
            assertNull(name, send("View.$name", "no view"))
        }
    }
}
