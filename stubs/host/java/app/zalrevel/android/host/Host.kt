// Stand-in for the hosts this machine lacks, under Robolectric: it plays the page's part (no
// JavaScript runs in Robolectric's WebView) and the TV's (intents, keys, lifecycle, network,
// permissions, speech, boot) around MainActivity's real lifecycle, and prints what the app does.
package app.zalrevel.android.host

import android.content.Intent
import android.media.tv.TvContract
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.webkit.JavascriptInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.zalrevel.android.MainActivity
import app.zalrevel.android.Engine.WebEngine
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

class Host {
    val out = mutableListOf<String>()
    var controller: ActivityController<MainActivity>? = null
    private val app = RuntimeEnvironment.getApplication()
    private var toasts = 0
    private var dialogs = 0
    private var finishing = false

    init {
        current = this
        Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
    }

    fun print(line: String) {
        println(line)
        out.add(line)
    }

    val activity: MainActivity get() = controller!!.get()

    /** Runs steps, one JSON array each; the app is launched first unless the first is @launch. */
    fun run(vararg steps: String): Any? {
        var result: Any? = null
        for (line in steps) {
            val step = JSONArray(line)
            if (controller == null && step.getString(0) != "@launch") launch(null)
            result = step(step)
        }
        return result
    }

    private fun step(step: JSONArray): Any? {
        val args = (1 until step.length()).map { step.get(it) }
        val result = when (val name = step.getString(0)) {
            "@launch" -> launch(args.firstOrNull() as String?)
            "@wait" -> waitFor((args[0] as Number).toLong())
            "@intent" -> controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(args[0] as String)))
            "@back" -> activity.onBackPressed()
            "@pause" -> controller!!.pause()
            "@resume" -> controller!!.resume()
            "@stop" -> controller!!.stop()
            "@destroy" -> controller!!.destroy()
            "@network" -> network(args[0] as Boolean)
            "@grant" -> shadowOf(app).grantPermissions(args[0] as String)
            "@speak" -> speak(args[0] as String)
            "@boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            "@iap" -> call("AndroidIAP", args[0] as String, args.drop(1))
            else -> call("Android", name, args)
        }
        idle()
        report()
        return result
    }

    private fun launch(uri: String?) {
        val intent = Intent(app, MainActivity::class.java)
        if (uri != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(uri)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Calls the bridge from a thread of its own, as the page's JavaScript would. */
    private fun call(bridgeName: String, name: String, args: List<Any>): Any? {
        val bridge = shadowOf(WebEngine.webView).getJavascriptInterface(bridgeName)
        val method = bridge.javaClass.methods.first {
            it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        val values = method.parameterTypes.zip(args).map { (type, arg) ->
            when (type) {
                Int::class.java -> (arg as Number).toInt()
                Long::class.java -> (arg as Number).toLong()
                Float::class.java -> (arg as Number).toFloat()
                Double::class.java -> (arg as Number).toDouble()
                else -> arg
            }
        }
        print("call $name(${args.joinToString(", ") { if (it is String) JSONObject.quote(it) else it.toString() }})")
        var result: Any? = null
        var error: Throwable? = null
        val thread = Thread {
            try { result = method.invoke(bridge, *values.toTypedArray()) } catch (e: Throwable) { error = e.cause ?: e }
        }
        thread.start()
        while (thread.isAlive) {
            idle()
            thread.join(5)
        }
        error?.let { print("  threw $it") }
        if (result != null && result != Unit) print("  -> " + if (result is String) JSONObject.quote(result as String) else result)
        return result
    }

    /** Lets the UI thread and background work run for that many ms. */
    private fun waitFor(ms: Long) {
        repeat((ms / 10).toInt()) {
            idle(10)
            Thread.sleep(10)
            report()
        }
    }

    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun network(connected: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(if (!connected) null else ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    private fun speak(words: String) {
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words))
        })
        recognizer.triggerOnEndOfSpeech()
    }

    /** Prints the toasts, dialogs and started activities that are new, and the activity finishing. */
    private fun report() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            print("toast ${ShadowToast.getTextOfLatestToast()}")
        }
        val shown = ShadowDialog.getShownDialogs()
        for (dialog in shown.drop(dialogs)) {
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
            val message = dialog.findViewById<TextView>(android.R.id.message)?.text
            val button = (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.text
            print("dialog \"$title\" \"$message\" [$button]")
        }
        dialogs = shown.size
        while (true) print("started ${shadowOf(app).nextStartedActivity ?: break}")
        val activity = controller?.get() ?: return
        if (activity.isFinishing && !finishing) print("finishing")
        finishing = activity.isFinishing
    }

    companion object {
        var current: Host? = null
    }
}
