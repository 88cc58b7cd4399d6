/*
 * Sends what goes from native code to the page: it loads the app URL or a stored error page into
 * the WebView and turns player, multiview, billing and request events into window.* JavaScript
 * calls run on the UI thread. All state lives in the companion, so a WebEngine built anywhere from
 * just an Activity sees the same WebView, app URL, page readiness, waiting deep link and error
 * pages as the one set up by the full constructor. Until that constructor has stored a WebView,
 * loads and calls do nothing. Start-up mode is a boolean in private shared preferences, which
 * BootReceiver also reads.
 */
package app.zalrevel.android.Engine

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import app.zalrevel.android.MainActivity
import org.json.JSONObject

/**
 * Talks to the page in the WebView. The full constructor sets the WebView up; the short one, used
 * from callbacks, reaches the page through the static [webView].
 */
class WebEngine(private val activity: Activity) {

    /**
     * Set only by the full constructor; initApp dereferences it with !! when it first creates the
     * bridge.
     */
    private var player: Player? = null
    /**
     * Created on the first initApp of this instance and reused when initApp runs again.
     */
    private var bridge: WebAppInterface? = null

    constructor(webView: WebView, activity: MainActivity, device: Device, player: Player) : this(activity) {
        Companion.webView = webView
        this.player = player
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun initApp(url: String) {
        // Before the full constructor has stored a WebView this returns without doing anything.
        val view = webView ?: return
        appUrl = url
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.allowFileAccess = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.setBackgroundColor(Color.TRANSPARENT)
        // The client gets the host of the app URL, or "" when the URL has none.
        view.webViewClient = InoRainWebViewClient(activity, Uri.parse(url).host ?: "")
        val main = activity as MainActivity
        // One bridge object is registered under two names, so the page reaches the same methods as
        // window.Android and window.AndroidIAP.
        val api = bridge ?: WebAppInterface(main, this, player!!, main.multiviewManager).also { bridge = it }
        view.addJavascriptInterface(api, "Android")
        view.addJavascriptInterface(api, "AndroidIAP")
        // Any deep link that comes now waits until this load finishes.
        pageReady = false
        view.loadUrl(url)
    }

    fun reloadApp() {
        // Does nothing to the WebView until initApp has stored an app URL.
        pageReady = false
        appUrl?.let { webView?.loadUrl(it) }
    }

    fun backPressed() = call("backPressed")

    /** A deep link that comes while the app's page is loading waits for [pageFinished]. */
    fun loadContent(contentId: String) {
        // Only the latest waiting link is kept: two links during one load deliver just the second.
        if (pageReady) call("loadContent", contentId) else pendingContentId = contentId
    }

    fun pageFinished(url: String?) {
        // Only the app URL itself marks the page ready; error pages and any other URL are ignored,
        // and the compare is exact, so a trailing "/" makes the URLs differ.
        if (url != appUrl) return
        pageReady = true
        pendingContentId?.let { pendingContentId = null; call("loadContent", it) }
    }

    fun set404Html(html: String) { html404 = html }

    fun setNetworkErrorHTMLPage(html: String) { networkErrorHtml = html }

    fun show404() = showHtml(html404)

    fun showNetworkError() = showHtml(networkErrorHtml)

    private fun showHtml(html: String?) {
        // An error page that was never set shows nothing and leaves pageReady as it was.
        if (html == null) return
        // While an error page is shown, deep links wait until reloadApp's page finishes.
        pageReady = false
        activity.runOnUiThread { webView?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null) }
    }

    /**
     * apply writes the preference in the background.
     */
    fun enableStartUpMode() = prefs(activity).edit().putBoolean(START_UP_MODE, true).apply()

    fun disableStartUpMode() = prefs(activity).edit().putBoolean(START_UP_MODE, false).apply()

    fun isStartUpModeEnabled(): Boolean = isStartUpModeEnabled(activity)

    fun log(msg: String) {
        Log.i("WebEngine", msg)
        // quote turns the message into a JavaScript string literal with the quotes and escapes it
        // needs.
        evaluate("console.log(${JSONObject.quote(msg)})")
    }

    // The body arrives escaped for a quoted string literal; base64 or CRLF text may still hold line breaks.
    fun setRequestResult(url: String, code: String, body: String) {
        // Only raw line breaks are escaped here: "a\r\nb" becomes the six characters a\r\nb inside
        // the single-quoted literal.
        val literal = body.replace("\r", "\\r").replace("\n", "\\n")
        evaluate("window.setRequestResult(${JSONObject.quote(url)}, ${JSONObject.quote(code)}, '$literal')")
    }

    fun setRequestResultSplitted(url: String, code: String, b64: String) {
        // A 250,000-character body becomes pieces of 100,000, 100,000 and 50,000, sent with
        // indexes 0 to 2 and a count of 3; an empty body still sends one empty piece.
        val pieces = b64.chunked(PIECE_SIZE).ifEmpty { listOf("") }
        pieces.forEachIndexed { i, piece -> call("setRequestResultSplitted", url, code, piece, i, pieces.size) }
    }

    fun sendCallback(ok: Boolean) = call("sendCallback", ok)

    // Billing answers
    fun onProductsQueried(count: Int) = call("PAYMENTS.onProductsQueried", count)
    fun onSubscriptionsQueried(json: String) = call("PAYMENTS.onSubscriptionsQueried", json)
    fun onItemsQueried(json: String) = call("PAYMENTS.onItemsQueried", json)
    fun onPurchaseSuccess(productId: String, type: String, orderId: String?, token: String) =
        call("PAYMENTS.onPurchaseSuccess", productId, type, orderId ?: "", token)
    fun sendUserDataResponse(status: String) = call("PAYMENTS.onUserDataResponse", status)
    fun sendProductData(sku: String, title: String, price: String) = call("PAYMENTS.onProductData", sku, title, price)
    fun sendPaymentResponse(status: String, sku: String, receiptId: String) =
        call("PAYMENTS.onPaymentResponse", status, sku, receiptId)

    // Main player events
    fun tracksDetected() = call("tracksDetected")
    fun streamEnded() = call("streamEnded")
    fun buffering(percent: Int, positionMs: Long) = call("buffering", percent, positionMs)
    fun isPlayingChanged(playing: Boolean) = call("isPlayingChanged", playing)
    fun playerError(code: Int, codeName: String, message: String) = call("playerError", code, codeName, message)
    fun vout() = call("vout")
    fun androidPlayerTimeUpdate() = call("androidPlayerTimeUpdate")

    // Multiview slot events
    fun multiviewTracksDetected(slot: Int) = call("multiviewTracksDetected", slot)
    fun multiviewStreamEnded(slot: Int) = call("multiviewStreamEnded", slot)
    fun multiviewBuffering(slot: Int, percent: Int, positionMs: Long) = call("multiviewBuffering", slot, percent, positionMs)
    fun multiviewIsPlayingChanged(slot: Int, playing: Boolean) = call("multiviewIsPlayingChanged", slot, playing)
    fun multiviewPlayerError(slot: Int, code: Int, codeName: String, message: String) =
        call("multiviewPlayerError", slot, code, codeName, message)
    fun multiviewVout(slot: Int) = call("multiviewVout", slot)
    fun multiviewAndroidPlayerTimeUpdate(slot: Int) = call("multiviewAndroidPlayerTimeUpdate", slot)

    /** Calls window.[function] on the page; strings are quoted as JSON string literals. */
    private fun call(function: String, vararg args: Any) {
        // Strings are quoted and every other value uses toString, so call("buffering", 40, 1200L)
        // runs window.buffering(40, 1200).
        val list = args.joinToString(", ") { if (it is String) JSONObject.quote(it) else it.toString() }
        evaluate("window.$function($list)")
    }

    private fun evaluate(js: String) {
        // The WebView is read when the posted block runs; if it is null then, the script is
        // dropped.
        activity.runOnUiThread { webView?.evaluateJavascript(js, null) }
    }

    companion object {
        var webView: WebView? = null
        private var appUrl: String? = null
        /**
         * Shared with every instance, so readiness set by pageFinished on one instance governs
         * loadContent on any other.
         */
        private var pageReady = false
        private var pendingContentId: String? = null
        private var html404: String? = null
        private var networkErrorHtml: String? = null
        private const val START_UP_MODE = "start_up_mode"
        /**
         * Counted in characters of the base64 text.
         */
        private const val PIECE_SIZE = 100_000

        private fun prefs(context: Context) =
            context.getSharedPreferences("INO_WEB_ENGINE", Context.MODE_PRIVATE)

        fun isStartUpModeEnabled(context: Context): Boolean = prefs(context).getBoolean(START_UP_MODE, false)
    }
}
