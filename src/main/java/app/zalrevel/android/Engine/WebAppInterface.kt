/*
 * Connects a web page running in a WebView to the native app: each @JavascriptInterface method is
 * called from page script and either answers at once or hands the work to a helper. Player and
 * multiview calls go through withBridgeUi, which posts the work to the UI thread and returns at
 * once, or withBridgeUiSync, which waits up to two seconds for a value; both drop the call when
 * bridgeGate is closed or the activity is destroyed. Device info, dialogs, programs and HTTP
 * fetches are passed to Device, and fetched results come back to the page through
 * WebEngine.setRequestResult on the UI thread. Billing is passed to the activity's nullable
 * billing managers, and Google purchase outcomes are sent to window.PAYMENTS through the static
 * WebEngine.webView.
 */
package app.zalrevel.android.Engine

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.JavascriptInterface

import app.zalrevel.android.Billing.BillingManager
import app.zalrevel.android.MainActivity
import app.zalrevel.android.Tools.AccessibilityUtils
import app.zalrevel.android.Tools.SpeechRecognition

import com.android.billingclient.api.Purchase

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Bridge exposed to the WebView: helpers in this class ([withBridgeUi], [withBridgeUiSync],
// [bridgeGate]) are not annotated @JavascriptInterface, so they stay hidden from JS.
class WebAppInterface(
    val activity: MainActivity,
    private val engine: WebEngine,
    val player: Player,
    val multiviewManager: MultiviewManager
) {

    /**
     * The application context outlives the activity; it is used for package info, display metrics,
     * the "INO_WEB_ENGINE" preferences and the TalkBack check.
     */
    private val mContext: Context = activity.applicationContext // Get application context
    private val device: Device = Device(activity) // Pass activity to Device class
    /**
     * Starts with a null locale and is a var because setLanguageForRecognition replaces it;
     * startVoice and stopVoice read whichever instance was assigned last.
     */
    private var speechRecognition = SpeechRecognition(activity, null)

    /** Barrier from [MainActivity] — not exposed to JS. */
    val bridgeGate: PlayerBridgeGate get() = activity.playerBridgeGate

    /**
     * Returns at once and reports nothing back to JS, so a dropped or failing command is silent to
     * the page. Calls made from one thread reach the UI thread in the order they were made.
     */
    private fun withBridgeUi(block: () -> Unit) {
        activity.runOnUiThread {
            // Both checks run when the block executes, not when it is posted, so a command queued
            // just before the gate closes is still dropped.
            if (!bridgeGate.isOpen()) return@runOnUiThread
            if (activity.isDestroyed) return@runOnUiThread
            block()
        }
    }

    /**
     * Blocks the calling JS thread until the UI thread has run the block or two seconds pass, then
     * returns the block's value or default. A closed gate returns default at once without posting
     * anything.
     */
    private fun <T> withBridgeUiSync(default: T, block: () -> T): T {
        if (!bridgeGate.isOpen()) return default
        // A one-element list serves as a mutable box: the UI thread writes slot 0 and the caller
        // reads it after the latch.
        val result = arrayListOf(default)
        val latch = CountDownLatch(1)
        activity.runOnUiThread {
            try {
                // The gate is checked again because it may close between posting and running;
                // result[0] then keeps default.
                if (!bridgeGate.isOpen()) return@runOnUiThread
                if (activity.isDestroyed) return@runOnUiThread
                // If the block throws, it is not caught here; the finally below still releases the
                // waiting caller, which then gets default.
                result[0] = block()
            } finally {
                // Counting down in finally makes early returns and exceptions release the caller
                // at once instead of after the full timeout.
                latch.countDown()
            }
        }
        try {
            // The return value of await is ignored: if the UI thread is busy for three seconds,
            // isPlaying returns false and getTracks returns "{}".
            latch.await(2, TimeUnit.SECONDS)
        } catch (_: InterruptedException) { }
        return result[0]
    }

    /**
     * Device calls like this run directly on the JS bridge thread and are not checked against
     * bridgeGate.
     */
    @JavascriptInterface
    fun setBackgroundColor(color: String): Unit {
        device.setBackground(color)
    }

    /**
     * Sets the application's background image using a base64 encoded image string.
     * This function can be called from JavaScript.
     *
     * @param b64String The base64 encoded image string.
     */
    @JavascriptInterface
    fun setBackgroundImage(b64String: String) {
        device.setBackgroundImage(b64String)
    }

    /**
     * Builds "androidRelease|versionName|versionCode", for example "10|1.2.3|123"; each part falls
     * back on its own default when its lookup throws.
     */
    @JavascriptInterface
    fun getVersion(): String {
        var buildName = "1.0.0";// Default value
        try {
            val pInfo = mContext.packageManager.getPackageInfo(mContext.packageName, 0);
            buildName = pInfo.versionName;// The user-visible version (e.g. 1.2.3)
        } catch (e: Exception) {
        }

        var buildNumber = "1"// Default value
        try {
            val pInfo = mContext.packageManager.getPackageInfo(mContext.packageName, 0);
            // The version code integer is turned into text so it can join the pipe-separated
            // result.
            buildNumber = pInfo.versionCode.toString();// The internal version number (e.g. 123)
        } catch (e: Exception) {
        }

        var androidVersion = "1"// Default value
        try {
            androidVersion = Build.VERSION.RELEASE; // The user-visible Android release (e.g., 10)
        } catch (e: Exception) {
        }

        return "$androidVersion|$buildName|$buildNumber"
    }

    /**
     * Reads pixel sizes from the application resources and returns "WIDTHxHEIGHT", for example
     * "1920x1080", or "0x0" if reading them throws.
     */
    @JavascriptInterface
    fun getScreenSize(): String {
        return try {
            val displayMetrics: DisplayMetrics = mContext.resources.displayMetrics
            val width: Int = displayMetrics.widthPixels
            val height: Int = displayMetrics.heightPixels
            "${width}x${height}"
        } catch (e: Exception) {
            "0x0"
        }
    }

    @JavascriptInterface
    fun getAppName(): String {
        // A fixed string, independent of the package's label.
        return "Tivi Player"
    }

    @JavascriptInterface
    fun simpleAlert(title: String, message: String, btnText: String) {
        device.alertDialog(title, message, btnText)
    }

    /**
     * Returns false in three cases: the gate is closed, the activity is destroyed, or the UI
     * thread does not answer within two seconds; none of these can be told apart from a real
     * false.
     */
    @JavascriptInterface
    fun isPlaying(): Boolean {
        return withBridgeUiSync(false) { player.isPlaying() }
    }

    /**
     * Reads player.state on the UI thread; 0 is returned for the same cases as the other sync
     * reads.
     */
    @JavascriptInterface
    fun getSate(): Int {
        return withBridgeUiSync(0) { player.state }
    }

    /**
     * Not gated: the reload is posted even while bridgeGate is closed.
     */
    @JavascriptInterface
    fun reload() {
        activity.runOnUiThread { engine.reloadApp() }
    }

    /**
     * Per-slot reads share the sync helper, so an unknown slot and a timeout both come back as the
     * fallback unless the manager itself throws.
     */
    @JavascriptInterface
    fun multiviewIsPlaying(slot: Int): Boolean {
        return withBridgeUiSync(false) { multiviewManager.isPlayingSlot(slot) }
    }

    @JavascriptInterface
    fun multiviewGetDuration(slot: Int): Long {
        return withBridgeUiSync(0L) { multiviewManager.getDurationSlot(slot) }
    }

    @JavascriptInterface
    fun multiviewGetPosition(slot: Int): Long {
        return withBridgeUiSync(0L) { multiviewManager.getPositionSlot(slot) }
    }

    @JavascriptInterface
    fun getVideoDuration(): Long {
        return withBridgeUiSync(0L) { player.duration }
    }

    @JavascriptInterface
    fun getCurrentTime(): Long {
        return withBridgeUiSync(0L) { player.position }
    }

    /**
     * Read straight from Device on the bridge thread, without the UI-thread helper.
     */
    @JavascriptInterface
    fun getWidth(): Float {
        return device.getScreenWidth()
    }

    @JavascriptInterface
    fun getHeight(): Float {
        return device.getScreenHeight()
    }

    @JavascriptInterface
    fun getIP(): String {
        return device.getIP()
    }

    @JavascriptInterface
    fun getModel(): String {
        return device.getDeviceName()
    }

    @JavascriptInterface
    fun getDeviceId(): String {
        return device.getDeviceId()
    }

    /**
     * Declared to throw IOException, so a failure inside Device reaches the JS caller as an
     * exception, not as false.
     */
    @JavascriptInterface
    @Throws(IOException::class)
    fun deleteProgram(id: String): Boolean {
        return device.deleteProgram(id)
    }

    /**
     * JS passes poster before id, but the Device call receives id before poster.
     */
    @JavascriptInterface
    @Throws(IOException::class)
    fun addProgram(
        title: String,
        description: String,
        poster: String,
        id: String
    ): String {
        return device.addProgram(title, description, id, poster)
    }

    /**
     * Returns 0f as the fallback, the same as a muted player.
     */
    @JavascriptInterface
    fun getVolumeOfThePlayer(): Float {
        return withBridgeUiSync(0f) { player.volume }
    }

    /**
     * Forwards to Device.toastShort.
     */
    @JavascriptInterface
    fun toastShot(text: String) {
        device.toastShort(text)
    }

    @JavascriptInterface
    fun toastLong(text: String) {
        device.toastLong(text)
    }

    @JavascriptInterface
    fun exitApp() {
        device.exitApp()
    }

    /**
     * Stored in the engine for its own error pages; this call does not show anything.
     */
    @JavascriptInterface
    fun set404Html(html: String) {
        engine.set404Html(html)
    }

    @JavascriptInterface
    fun setNetworkErrorHTMLPage(html: String) {
        engine.setNetworkErrorHTMLPage(html)
    }

    /**
     * The result from Device is returned as is, so the page learns whether the launch was
     * accepted.
     */
    @JavascriptInterface
    fun launchApp(packageId: String): Boolean {
        return device.launchApp(packageId)
    }

    /**
     * The start-up mode calls go straight to the engine on the bridge thread.
     */
    @JavascriptInterface
    fun enableStartUpMode() {
        engine.enableStartUpMode()
    }

    @JavascriptInterface
    fun disableStartUpMode() {
        engine.disableStartUpMode()
    }

    @JavascriptInterface
    fun isStartUpModeEnabled(): Boolean {
        return engine.isStartUpModeEnabled()
    }

    /**
     * Enables strict background exit mode.
     *
     * The flag is saved in SharedPreferences key "strict_background_exit".
     */
    @JavascriptInterface
    fun enableStrictBackgroundExit() {
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // isStrictBackgroundExitEnabled sees it right away.
        mContext.getSharedPreferences("INO_WEB_ENGINE", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("strict_background_exit", true)
            .apply()
    }

    /**
     * Disables strict background exit mode.
     */
    @JavascriptInterface
    fun disableStrictBackgroundExit() {
        mContext.getSharedPreferences("INO_WEB_ENGINE", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("strict_background_exit", false)
            .apply()
    }

    /**
     * Returns true if strict background exit mode is currently enabled.
     */
    @JavascriptInterface
    fun isStrictBackgroundExitEnabled(): Boolean {
        // Returns false when the key has never been written.
        return mContext.getSharedPreferences("INO_WEB_ENGINE", Context.MODE_PRIVATE)
            .getBoolean("strict_background_exit", false)
    }

    @JavascriptInterface
    fun setReturnMode(reload: Boolean) {
        device.setReturnMode(reload)
    }

    @JavascriptInterface
    fun cancelRequests() {
        Log.i("TAG", "cancelRequests: ")
        // Only requests queued in Device are affected; a getFromUrl callback that is already
        // running still delivers its result.
        device.cancelQueuedRequests()
    }


    @JavascriptInterface
    fun downloadAndUpload(url: String, uploadUrl: String, token: String, id: String) {
        // Runs entirely inside Device; nothing is returned to JS here.
        device.downloadAndUpload(url, uploadUrl, token, id)
    }

    @JavascriptInterface
    fun getFromUrl(url: String) {
        Log.i("TAG", "getFromUrl: ")
        // OkHttp calls these callbacks on a background thread. onResponse then starts one more
        // thread to read the body and posts the result to the UI thread, where a new WebEngine
        // built from the activity calls setRequestResult keyed by url.
        device.executeHttpRequestAsync(url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Run on UI thread to update UI or JS in the WebView
                activity.runOnUiThread {
                    // A transport failure is reported as status "500" with "Error: " and the
                    // exception message.
                    WebEngine(activity).setRequestResult(url, "500", "Error: " + e.message)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Run on a background thread
                Thread {
                    try {
                        val responseBody = response.body
                        // A missing body becomes an empty string; string() reads the whole body
                        // into memory.
                        val result = responseBody?.string() ?: ""

                        // Sanitize the response body for JavaScript
                        val escapedResponseBody = result
                            .replace("\\", "\\\\") // Escape backslashes
                            .replace("'", "\\'")   // Escape single quotes
                            .replace("\n", "\\n")  // Escape newlines
                            .replace("\"", "\\\"") // Escape double quotes

                        // Run on UI thread to update JavaScript
                        activity.runOnUiThread {
                            // The HTTP status goes through as text, for example "404", so error
                            // statuses still arrive as normal results, not through onFailure.
                            WebEngine(activity).setRequestResult(
                                url,
                                response.code.toString(),
                                escapedResponseBody
                            )
                        }
                    } catch (e: IOException) {
                        // A read error reuses the failure path, so the page gets "500" for it too;
                        // only IOException is caught.
                        onFailure(call, e)
                    }
                }.start()
            }
        })
    }

    @JavascriptInterface
    fun getFromUrlB64(url: String) {
        Log.i("TAG", "getFromUrlB64: ")
        // Same flow as getFromUrl, but the body is read as bytes and sent as Base64 without
        // further escaping.
        device.executeHttpRequestAsync(url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Run on UI thread to update UI or JS in the WebView
                activity.runOnUiThread {
                    WebEngine(activity).setRequestResult(url, "500", "Error: " + e.message)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Start a new thread for processing
                Thread {
                    try {
                        val responseBody = response.body
                        val result = responseBody?.bytes() ?: ByteArray(0)
                        // Base64.DEFAULT wraps lines and ends the output with a newline; for
                        // example, the bytes of "hi" give "aGk=" followed by a newline.
                        val base64Response = String(
                            Base64.encode(
                                result, Base64.DEFAULT
                            ), StandardCharsets.UTF_8
                        )

                        // Switch to UI thread to handle JS execution
                        activity.runOnUiThread {
                            WebEngine(activity).setRequestResult(
                                url,
                                response.code.toString(),
                                base64Response
                            )
                        }
                    } catch (e: IOException) {
                        Log.i("TAG", "run: " + e.message)
                        // Logs first, then reports "500" through onFailure.
                        onFailure(call, e)
                    }
                }.start() // Start the new thread
            }
        })
    }

    @JavascriptInterface
    fun getFromUrlB64Splitted(url: String) {
        // Same fetch and Base64 encoding as getFromUrlB64; only the delivery method differs: both
        // the failure path and the success path use setRequestResultSplitted.
        device.executeHttpRequestAsync(url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Notify the page on the UI thread
                activity.runOnUiThread {
                    WebEngine(activity).setRequestResultSplitted(url, "500", "Error: " + e.message)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Start a new thread for processing
                Thread {
                    try {
                        val responseBody = response.body
                        val result = responseBody?.bytes() ?: ByteArray(0)
                        val base64Response = String(
                            Base64.encode(
                                result, Base64.DEFAULT
                            ), StandardCharsets.UTF_8
                        )

                        // Switch to UI thread to handle the result
                        activity.runOnUiThread {
                            WebEngine(activity).setRequestResultSplitted(
                                url,
                                response.code.toString(),
                                base64Response
                            )
                        }
                    } catch (e: IOException) {
                        Log.d("TAG", "run: " + e.message)
                        onFailure(call, e)
                    }
                }.start() // Start the new thread
            }
        })
    }

    @JavascriptInterface
    fun setLanguageForRecognition(language: String, country: String): Boolean {
        // Runs on the UI thread through the sync helper. It returns false if the gate is closed,
        // the wait times out, or destroy or the constructor throws; if destroy throws, the old
        // instance stays assigned.
        return withBridgeUiSync(false) {
            try {
                val locale = Locale(language, country)
                // The old recognizer is destroyed before the new one is assigned, so two instances
                // never stay alive together.
                speechRecognition.destroy()
                speechRecognition = SpeechRecognition(activity, locale)
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    @JavascriptInterface
    fun startVoice() {
        // Not gated or posted: it runs on the JS bridge thread with the current instance.
        speechRecognition.startVoiceRecognition()
    }

    @JavascriptInterface
    fun stopVoice() {
        speechRecognition.stopVoiceRecognition()
    }

    @JavascriptInterface
    fun isTalkBackEnabled(): Boolean {
        // Uses the application context, so the check works even while the activity is finishing.
        return AccessibilityUtils.isTalkBackEnabled(mContext)
    }

    // ======================================================
    //  BILLING METHODS
    // ======================================================

    /**
     * Launch the Amazon purchase flow for a SKU.
     */
    @JavascriptInterface
    fun purchaseAmazonProduct(sku: String) {
        // The Amazon calls do nothing when amazonBillingManager is null, and the page gets no
        // reply from this bridge.
        activity.amazonBillingManager?.purchaseProduct(sku)
    }

    @JavascriptInterface
    fun restoreAmazonPurchases() {
        activity.amazonBillingManager?.restorePurchases()
    }

    @JavascriptInterface
    fun getAmazonUserData() {
        activity.amazonBillingManager?.getUserData()
    }

    /**
     * Queries the Amazon IAP product catalog for the SKUs in [skuListJson].
     */
    @JavascriptInterface
    fun getAmazonProducts(skuListJson: String) {
        // The JSON text is passed on unparsed; parse errors are not caught here.
        activity.amazonBillingManager?.getProducts(skuListJson)
    }

    @JavascriptInterface
    fun purchaseProduct(productId: String) {
        // Overload for pages that pass no user id; forwards null.
        purchaseProduct(productId, null)
    }

    /**
     * Launch purchase flow for an in-app purchase.
     */
    @JavascriptInterface
    fun purchaseProduct(productId: String, obfuscatedUserId: String?) {
        // With no billingManager nothing happens and neither callback fires, so the page waits
        // with no answer.
        activity.billingManager?.purchaseProduct(
            productId,
            obfuscatedUserId,
            object : BillingManager.PurchaseCallback {
                override fun onSuccess(purchase: Purchase) {
                    activity.runOnUiThread {
                        Log.i("TAG", "onSuccess: '" + productId + "', " + "Purchased")
                        // A purchase with an empty product list gives null, which the template
                        // below renders as the text 'null'.
                        val productIdFromPurchase = purchase.products.firstOrNull()
                        val orderId = purchase.orderId
                        val purchaseToken = purchase.purchaseToken

                        // The values are placed inside single-quoted literals, and 'one_time'
                        // marks this path as a one-time product.
                        val js =
                            "window.PAYMENTS.onPurchaseSuccess('$productIdFromPurchase', 'one_time', '$orderId', '$purchaseToken')"
                        // The static webView may be null; the script is then skipped with no
                        // fallback.
                        WebEngine.webView?.evaluateJavascript(js, null)
                    }
                }

                override fun onError(error: String) {
                    activity.runOnUiThread {
                        Log.i("TAG", "onError: '" + productId + "', '" + error + "'")
                        // Quote the values so they stay plain string literals in the script
                        val js = "window.PAYMENTS.onPurchaseError(${JSONObject.quote(productId)}, ${JSONObject.quote(error)})"
                        WebEngine.webView?.evaluateJavascript(js, null)
                    }
                }
            }
        )
    }

    @JavascriptInterface
    fun purchaseSubscription(productId: String) {
        // Overload with a null user id, matching purchaseProduct.
        purchaseSubscription(productId, null)
    }

    /**
     * Launch purchase flow for a subscription
     */
    @JavascriptInterface
    fun purchaseSubscription(productId: String, obfuscatedUserId: String?) {

        activity.billingManager?.purchaseSubscription(
            productId,
            obfuscatedUserId,
            object : BillingManager.PurchaseCallback {
                override fun onSuccess(purchase: Purchase) {
                    activity.runOnUiThread {
                        // Same success payload as purchaseProduct, but the type argument is
                        // 'subscription'.
                        val productIdFromPurchase = purchase.products.firstOrNull()
                        val orderId = purchase.orderId
                        val purchaseToken = purchase.purchaseToken
                        // Construct the JavaScript string directly
                        val js =
                            "window.PAYMENTS.onPurchaseSuccess('$productIdFromPurchase', 'subscription', '$orderId', '$purchaseToken')"
                        WebEngine.webView?.evaluateJavascript(js, null)
                    }
                }

                override fun onError(error: String) {
                    // Quote the values so they stay plain string literals in the script
                    activity.runOnUiThread {
                        val js = "window.PAYMENTS.onPurchaseError(${JSONObject.quote(productId)}, ${JSONObject.quote(error)})"
                        // Error replies name the productId that was requested, not one taken from
                        // a purchase.
                        WebEngine.webView?.evaluateJavascript(js, null)
                    }
                }
            })
    }

    @JavascriptInterface
    fun isProductPurchased(productId: String): Boolean {
        // Answered synchronously on the bridge thread; false also covers a missing billing
        // manager.
        return activity.billingManager?.isPurchased(productId) ?: false
    }

    @JavascriptInterface
    fun isProductSubscribed(productId: String): Boolean {
        return activity.billingManager?.isSubscribed(productId) ?: false
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getAllPurchases(): String {
        // Returns a JSON array text; "[]" when no billing manager exists.
        return activity.billingManager?.getAllPurchases() ?: "[]"
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getProductDetails(productId: String): String {
        // "{}" is returned when no billing manager exists.
        return activity.billingManager?.getProductDetails(productId) ?: "{}"
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun restorePurchases(): String {
        // Returns the manager's restored list synchronously; this differs from
        // restoreAmazonPurchases, which returns nothing.
        return activity.billingManager?.restorePurchases() ?: "[]"
    }

    @JavascriptInterface
    fun queryProducts(productIdsJson: String) {
        try {
            // Expects a JSON array such as ["a","b"], which gives productIds [a, b]; any parse
            // error is only logged through engine.log, and the page gets no reply.
            val jsonArray = JSONArray(productIdsJson)

            val productIds = ArrayList<String>()
            // Left empty on purpose so that only one-time products are queried.
            val subscriptionIds = ArrayList<String>()
            // Loop through the JSON array and populate the ArrayList
            for (i in 0 until jsonArray.length()) {
                val id = jsonArray.getString(i)
                productIds.add(id)
            }
            activity.billingManager?.queryProductsByIds(productIds, subscriptionIds)
        } catch (e: Exception) {
            engine.log("Error parsing product IDs: " + e.message)
        }
    }

    @JavascriptInterface
    fun querySubscriptions(subscriptionIdsJson: String) {
        try {
            // A non-array input throws here and is logged; querySubscriptionsByIds is then never
            // called.
            val jsonArray = JSONArray(subscriptionIdsJson)
            val subscriptionIds = ArrayList<String>()
            // Loop through the JSON array and populate the ArrayList
            for (i in 0 until jsonArray.length()) {
                val id = jsonArray.getString(i)
                subscriptionIds.add(id)
            }
            activity.billingManager?.querySubscriptionsByIds(subscriptionIds)
        } catch (e: Exception) {
            engine.log("Error parsing subscription IDs: " + e.message)
        }

    }

    @JavascriptInterface
    fun queryItems(productIdsJson: String, subscriptionIdsJson: String) {
        try {
            val productIds = ArrayList<String>()
            val subscriptionIds = ArrayList<String>()

            // Both arrays are parsed before the manager is called, so a bad subscription list also
            // cancels the product query.
            val productIdsArray = JSONArray(productIdsJson)

            for (i in 0 until productIdsArray.length()) {
                val id = productIdsArray.getString(i)
                productIds.add(id)
            }

            val subscriptionIdsArray = JSONArray(subscriptionIdsJson)

            for (i in 0 until subscriptionIdsArray.length()) {
                val id = subscriptionIdsArray.getString(i)
                subscriptionIds.add(id)
            }
            activity.billingManager?.queryItems(productIds, subscriptionIds)
        } catch (e: Exception) {
            engine.log("Error parsing item IDs: " + e.message)
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getAllAvailableProducts(): String {
        // Returns "[]" when no billing manager exists.
        return activity.billingManager?.getAllAvailableProducts() ?: "[]"
    }


    @JavascriptInterface
    fun getSelectedTrack(type: String): String {
        // "{}" is returned on timeout or a closed gate, the same as an empty selection.
        return withBridgeUiSync("{}") { player.getSelectedTrack(type) }
    }

    @JavascriptInterface
    fun repeatMode(mode: String) {
        // From here on, player commands are posted to the UI thread and return before they run.
        withBridgeUi { player.setRepeatMode(mode) }
    }

    @JavascriptInterface
    fun selectTrack(type: String, trackIndex: Int, groupIndex: Int) {
        withBridgeUi { player.selectTrack(type, trackIndex, groupIndex) }
    }

    @JavascriptInterface
    fun getVideoResolution(): String {
        // The fallback string is returned as a normal value, so JS can't tell it apart from a
        // player answer.
        return withBridgeUiSync("Resolution not detected") { player.videoResolution }
    }

    @JavascriptInterface
    fun setAspectRatio(ratio: String) {
        withBridgeUi { player.setAspectRatio(ratio) }
    }

    @JavascriptInterface
    fun initPlayer(url: String, ms: Long) {
        // The three initPlayer overloads differ only in argument count; the shorter ones start at
        // 0 ms with an empty ad tag.
        withBridgeUi { player.init(url, ms, "") }
    }

    @JavascriptInterface
    fun initPlayer(url: String) {
        withBridgeUi { player.init(url, 0, "") }
    }

    @JavascriptInterface
    fun initPlayer(url: String, ms: Long, adTagUrl: String) {
        withBridgeUi { player.init(url, ms, adTagUrl) }
    }

    @JavascriptInterface
    fun enableCustomDuration(duration: Long) {
        // The duration is forwarded as is; disableCustomDuration undoes it.
        withBridgeUi { player.enableCustomDuration(duration) }
    }

    @JavascriptInterface
    fun disableCustomDuration() {
        withBridgeUi { player.disableCustomDuration() }
    }

    @JavascriptInterface
    fun play() {
        withBridgeUi { player.play() }
    }

    @JavascriptInterface
    fun pause() {
        withBridgeUi { player.pause() }
    }

    @JavascriptInterface
    fun destroyPlayer() {
        // Gated like the other commands, so while bridgeGate is closed a destroy request is
        // dropped.
        withBridgeUi { player.destroy() }
    }

    @JavascriptInterface
    fun multiviewEnter() {
        // Multiview commands use the same gated posting as the main player, keyed by slot number.
        withBridgeUi { multiviewManager.enter() }
    }

    @JavascriptInterface
    fun multiviewExit() {
        withBridgeUi { multiviewManager.exit() }
    }

    @JavascriptInterface
    fun multiviewDestroyAll() {
        withBridgeUi { multiviewManager.destroyAll() }
    }

    @JavascriptInterface
    fun multiviewSetSlotLayout(
        slot: Int,
        w: Int,
        h: Int,
        x: Int,
        y: Int,
        webWidth: Int,
        webHeight: Int
    ) {
        // Takes the same rectangle and web viewport size as setPlayerPositions, plus the slot
        // number.
        withBridgeUi { multiviewManager.setSlotLayout(slot, w, h, x, y, webWidth, webHeight) }
    }

    @JavascriptInterface
    fun multiviewInitSlot(slot: Int, url: String) {
        // Starts the slot at 0 ms; the three-argument overload sets the start position.
        withBridgeUi { multiviewManager.initSlot(slot, url, 0) }
    }

    @JavascriptInterface
    fun multiviewInitSlot(slot: Int, url: String, ms: Long) {
        withBridgeUi { multiviewManager.initSlot(slot, url, ms) }
    }

    @JavascriptInterface
    fun multiviewPlay(slot: Int) {
        withBridgeUi { multiviewManager.playSlot(slot) }
    }

    @JavascriptInterface
    fun multiviewPause(slot: Int) {
        withBridgeUi { multiviewManager.pauseSlot(slot) }
    }

    @JavascriptInterface
    fun multiviewSeekTo(slot: Int, ms: Long) {
        // Seeks by milliseconds for one slot; seekToVlc below takes a fraction instead.
        withBridgeUi { multiviewManager.seekSlot(slot, ms) }
    }

    @JavascriptInterface
    fun multiviewSetVolume(slot: Int, volume: Float) {
        withBridgeUi { multiviewManager.setVolumeSlot(slot, volume) }
    }

    @JavascriptInterface
    fun multiviewDestroySlot(slot: Int) {
        withBridgeUi { multiviewManager.destroySlot(slot) }
    }

    @JavascriptInterface
    fun seekTo(ms: Long) {
        withBridgeUi { player.seekTo(ms) }
    }

    @JavascriptInterface
    fun setSpeed(speed: Long) {
        // The speed arrives as a Long and is forwarded without conversion.
        withBridgeUi { player.setSpeed(speed) }
    }

    @JavascriptInterface
    fun seekToVlc(newPos: Float) {
        // Takes a fractional position for the player's VLC path, not milliseconds.
        withBridgeUi { player.setVlcFractionalPosition(newPos) }
    }

    @JavascriptInterface
    fun setPlayer(pl: String) {
        // The player is chosen by name; the string is forwarded unchecked.
        withBridgeUi { player.setVideoPlayer(pl) }
    }

    @JavascriptInterface
    fun setPlayerPositions(w: Int, h: Int, x: Int, y: Int, webWidth: Int, webHeight: Int) {
        // Passes the web viewport size along with the rectangle.
        withBridgeUi { player.setPlayerViewPositions(w, h, x, y, webWidth, webHeight) }
    }

    @JavascriptInterface
    fun getTracks(): String {
        // Returns the player's track description, or "{}" on timeout.
        return withBridgeUiSync("{}") { player.tracks }
    }

    @JavascriptInterface
    fun setVolumeOfThePlayer(volume: Float) {
        withBridgeUi { player.setVolume(volume) }
    }

    @JavascriptInterface
    fun setPlayerFullScreen() {
        withBridgeUi { player.setFullScreen() }
    }

    @JavascriptInterface
    fun disableTextTrack() {
        withBridgeUi { player.disableTextTrack() }
    }

    @JavascriptInterface
    fun setSubtitleStyle(
        color: String,
        backgroundColor: String,
        fontSize: Int,
        fontOpacity: Double
    ) {
        // All four style values are forwarded in one call on the UI thread.
        withBridgeUi { player.setSubtitleStyle(color, backgroundColor, fontSize, fontOpacity) }
    }

}
