/*
 * Connects the page's bridge to the device: window flags and background, screen size, IPv4
 * address, model and Android ID, TV channel programs, toasts and dialogs, launching other apps,
 * and HTTP calls. Each instance wraps one Activity, and the calls that change views or show UI are
 * posted with runOnUiThread, while the getters, launchApp and setFullScreen run on the caller's
 * thread. Every Device shares one OkHttpClient, so cancelQueuedRequests cancels requests queued
 * through any instance, including those made for downloadAndUpload. Each program call makes a
 * fresh ChannelManager.
 */
package app.zalrevel.android.Engine

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.zalrevel.android.ChannelManager
import app.zalrevel.android.MainActivity
import app.zalrevel.android.R
import app.zalrevel.android.Tools.FileDownloader
import java.net.Inet4Address
import java.net.NetworkInterface
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The device's side of the bridge: screen, facts, toasts and dialogs, TV programs and HTTP.
 */
class Device(private val activity: Activity) {

    @Suppress("DEPRECATION")
    fun setFullScreen() {
        // Unlike the other view calls this is not posted with runOnUiThread, so the caller must
        // already be on the UI thread.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * parseColor runs inside the posted block, so a string it cannot parse throws on the UI
     * thread, not in the caller.
     */
    fun setBackground(color: String) {
        activity.runOnUiThread { activity.window.decorView.setBackgroundColor(Color.parseColor(color)) }
    }

    fun setBackgroundImage(b64String: String) {
        // substringAfter returns the whole string when the marker is missing, so both
        // "data:image/png;base64,AAAA" and plain "AAAA" decode the same payload "AAAA".
        val bytes = Base64.decode(b64String.substringAfter("base64,"), Base64.DEFAULT)
        // Bytes that are not an image give a null bitmap, and the background is then left
        // unchanged.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        activity.runOnUiThread {
            activity.window.setBackgroundDrawable(BitmapDrawable(activity.resources, bitmap))
        }
    }

    fun getScreenWidth(): Float = activity.resources.displayMetrics.widthPixels.toFloat()

    fun getScreenHeight(): Float = activity.resources.displayMetrics.heightPixels.toFloat()

    fun getIP(): String {
        for (nif in NetworkInterface.getNetworkInterfaces()) {
            for (address in nif.inetAddresses) {
                if (!address.isLoopbackAddress && address is Inet4Address) return address.hostAddress ?: ""
            }
        }
        return "0.0.0.0"
    }

    fun getDeviceName(): String = Build.MODEL

    fun getDeviceId(): String =
        Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * The program goes on the channel named after the app, which is created on first use; the
     * returned Uri string, or "" when adding failed, is what deleteProgram later parses.
     */
    fun addProgram(title: String, description: String, id: String, poster: String): String {
        val channels = ChannelManager(activity)
        val channelId = channels.getOrCreateChannel(activity.getString(R.string.app_name), "myapp://content/my_channel")
        return channels.addProgramToChannel(channelId, title, description, id, poster, "myapp://content/$id")
            ?.toString() ?: ""
    }

    fun deleteProgram(id: String): Boolean = ChannelManager(activity).deleteProgram(Uri.parse(id))

    fun toastShort(text: String) = toast(text, Toast.LENGTH_SHORT)

    fun toastLong(text: String) = toast(text, Toast.LENGTH_LONG)

    private fun toast(text: String, length: Int) {
        activity.runOnUiThread { Toast.makeText(activity, text, length).show() }
    }

    fun alertDialog(title: String, message: String, btnText: String) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(btnText, null).show()
        }
    }

    fun exitApp() {
        activity.runOnUiThread { activity.finishAndRemoveTask() }
    }

    /**
     * Tries the normal launcher intent first, then the leanback (TV) one, and returns false only
     * when the package has neither.
     */
    fun launchApp(packageId: String): Boolean {
        val pm = activity.packageManager
        val intent = pm.getLaunchIntentForPackage(packageId)
            ?: pm.getLeanbackLaunchIntentForPackage(packageId) ?: return false
        activity.startActivity(intent)
        return true
    }

    /**
     * Writes the flag kept on MainActivity's companion, so it holds for every activity instance;
     * this class never reads it.
     */
    fun setReturnMode(reload: Boolean) {
        MainActivity.reload = reload
    }

    /**
     * cancelAll stops queued and running calls alike on the shared client, whichever Device
     * started them.
     */
    fun cancelQueuedRequests() {
        client.dispatcher.cancelAll()
    }

    fun downloadAndUpload(url: String, uploadUrl: String, token: String, id: String) {
        FileDownloader().downloadAndUploadFile(activity, url, uploadUrl, token, id, client)
    }

    /**
     * enqueue runs the callback on an OkHttp worker thread, not on the UI thread.
     */
    fun executeHttpRequestAsync(url: String, callback: Callback) {
        client.newCall(Request.Builder().url(url).build()).enqueue(callback)
    }

    companion object {
        /** One client for every Device, so cancelQueuedRequests reaches what any of them queued. */
        private val client = OkHttpClient()
    }
}
