/*
 * Dispatches one WebView call per handler instance. onMessage casts the message to an argument
 * list, and run picks the call by the fixed operation number. replyOf then turns the call's return
 * value, or its thrown error, into the reply list. WebView arguments arrive already resolved by
 * the registrar's codec, and operations 0 and 2 store new objects in that registrar under an
 * identifier the caller chose.
 */
package app.util

import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import channels.MessageChannel

class WebViewApi(val registrar: InstanceRegistrar?)

/**
 * Runs the WebView operation that [operation] selects on the WebView that a message names first,
 * with the rest of the message as its arguments, and replies with the result.
 */
class WebViewApiHandler(private val webViewApi: WebViewApi, private val operation: Int) : MessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: MessageChannel.Reply) {
        val result = replyOf { run(message as List<*>, reply) }
        // evaluateJavascript replies from its callback, unless it throws.
        if (operation != 17 || result.size > 1) reply.reply(result)
    }

    @Suppress("UNCHECKED_CAST")
    private fun run(args: List<*>, reply: MessageChannel.Reply): Any? {
        // Both values are lazy, so each is cast or dereferenced only by the operations that use
        // it. Operation 0 gets a Long in args[0] and operation 19 a Boolean. A missing registrar
        // fails, through replyOf, only for operations 0 and 2.
        val webView by lazy { args[0] as WebView }
        val registrar by lazy { webViewApi.registrar!! }
        return when (operation) {
            // The new WebView is stored under the caller's identifier. add returns Unit, which
            // replyOf sends as null, so the reply is [null].
            0 -> registrar.add(WebView(registrar.context), args[0] as Long)
            1 -> webView.setDownloadListener(args[1] as DownloadListener?)
            2 -> registrar.add(webView.settings, args[1] as Long)
            3 -> webView.setWebChromeClient(args[1] as WebChromeClient?)
            4 -> webView.setBackgroundColor(intArg(args[1]))
            5 -> webView.destroy()
            6 -> webView.loadData(args[1] as String, args[2] as String?, args[3] as String?)
            7 -> webView.loadDataWithBaseURL(
                args[1] as String?, args[2] as String, args[3] as String?, args[4] as String?, args[5] as String?
            )
            8 -> webView.loadUrl(args[1] as String, args[2] as Map<String, String>)
            9 -> webView.postUrl(args[1] as String, args[2] as ByteArray)
            10 -> webView.url
            11 -> webView.goForward()
            12 -> webView.canGoBack()
            13 -> webView.canGoForward()
            14 -> webView.goBack()
            15 -> webView.reload()
            16 -> webView.clearCache(args[1] as Boolean)
            // The reply is sent later from this callback, as a one-element list holding the
            // script's result string.
            17 -> webView.evaluateJavascript(args[1] as String) { reply.reply(listOf(it)) }
            18 -> webView.title
            19 -> WebView.setWebContentsDebuggingEnabled(args[0] as Boolean)
            20 -> webView.setWebViewClient(args[1] as WebViewClient)
            21 -> webView.addJavascriptInterface(args[1]!!, args[2] as String)
            22 -> webView.removeJavascriptInterface(args[1] as String)
            else -> throw IllegalArgumentException("Unknown WebView operation: $operation")
        }
    }
}
