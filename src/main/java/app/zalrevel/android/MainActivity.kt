package app.zalrevel.android

import android.content.Context
import android.content.pm.ApplicationInfo
import android.app.backup.BackupManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView
import app.zalrevel.android.Billing.AmazonBillingManager
import app.zalrevel.android.Billing.BillingManager
import app.zalrevel.android.Engine.Device
import app.zalrevel.android.Engine.MultiviewManager
import app.zalrevel.android.Engine.NetworkTimer
import app.zalrevel.android.Engine.Player
import app.zalrevel.android.Engine.PlayerBridgeGate
import app.zalrevel.android.Engine.WebEngine
import org.videolan.libvlc.util.VLCVideoLayout

class MainActivity : AppCompatActivity() {

    /**
     * Start page bundled in the app's assets, passed to initApp.
     */
    private val defaultHost = "file:///android_asset/index.html"

    private var webEngine: WebEngine? = null
    private var device: Device? = null
    private var player: Player? = null
    private var myWebView: WebView? = null
    private var timer: NetworkTimer? = null
    /**
     * Content id from a deep link that arrived before init built the WebView, device and player;
     * cleared after init replays it.
     */
    private var pendingContentId: String? = null
    /**
     * Set by a handled deep link so the next onResume skips reloading defaultHost: onNewIntent
     * sets true, onResume skips the reload and resets it to false.
     */
    private var deepLinked = false

    // VLC / MultiView / Billing
    lateinit var multiviewManager: MultiviewManager
    lateinit var vlcVideoLayout: VLCVideoLayout
    private var vlcParent: FrameLayout? = null
    lateinit var exoPlayerView: PlayerView
    private var wakeLock: PowerManager.WakeLock? = null

    // IAP
    var billingManager: BillingManager? = null
    var amazonBillingManager: AmazonBillingManager? = null

    companion object {
        /**
         * While true, every onResume that brings no deep link reloads defaultHost in the existing engine.
         */
        var reload = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // permitAll turns off StrictMode thread checks, so disk and network calls on the main
        // thread are not flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        super.onCreate(savedInstanceState)

        // Tells the backup service that this package's data changed, so a backup gets scheduled.
        BackupManager.dataChanged(applicationContext.packageName)

        // Runs before setContentView and init, while myWebView, device and player are still null,
        // so a deep link from the launch intent always lands in pendingContentId.
        handleIncomingIntent(intent)
        setContentView(R.layout.activity_main)

        init()
    }

    private fun handleIncomingIntent(intent: Intent) {
        Log.i("TAG", "handleIncomingIntent: ${intent.data}")
        intent.data?.let { uri ->
            Log.d("TAG", "Received Intent URI: $uri")

            if ("myapp" == uri.scheme && "content" == uri.host) {
                val contentId = uri.lastPathSegment
                deepLinked = true
                loadContent(contentId ?: "")
            } else {
                Log.e("TAG", "Unsupported URI: $uri")
            }
        }
    }

    private fun loadContent(contentId: String) {
        Log.d("TAG", "Loading content with ID: $contentId")

        // Local copies allow the null checks below to smart-cast the mutable fields.
        val wv = myWebView
        val dev = device
        val ply = player

        if (wv == null || dev == null || ply == null) {
            pendingContentId = contentId
            return
        }

        // A new WebEngine is built on the same WebView for each load rather than reusing the
        // webEngine field.
        val engine = WebEngine(wv, this, dev, ply)
        engine.loadContent(contentId)
    }

    private fun strictBackgroundExitEnabled(): Boolean {
        // Read on every onStop, so a changed preference takes effect at the next backgrounding;
        // the default of false keeps the task alive.
        return getSharedPreferences("INO_WEB_ENGINE", MODE_PRIVATE)
            .getBoolean("strict_background_exit", false)
    }

    private fun init() {
        device = Device(this)
        device!!.setFullScreen()

        // -------- WebView --------
        val webContainer: FrameLayout = findViewById(R.id.webview_container)
        myWebView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            visibility = View.VISIBLE
        }
        webContainer.addView(myWebView)

        // -------- Players --------
        exoPlayerView = findViewById(R.id.idExoPlayerVIew)
        vlcVideoLayout = findViewById(R.id.vlc_player_view)
        vlcParent = findViewById(R.id.vlc_parent)

        // Player needs all three video views, MultiviewManager needs the player, and WebEngine
        // needs WebView, device and player, so this order cannot be shuffled.
        player = Player(this, exoPlayerView, vlcVideoLayout, vlcParent!!)

        val multiviewOverlay: FrameLayout = findViewById(R.id.multiview_overlay)
        multiviewManager = MultiviewManager(this, multiviewOverlay, player!!)

        // Both were assigned just above, so an engine is built here and the !! in bindEngine
        // holds.
        webEngine = if (myWebView != null && device != null)
            WebEngine(myWebView!!, this, device!!, player!!)
        else null

        multiviewManager.bindEngine(webEngine!!)

        // Remote WebView debugging is on only when the build is flagged debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The lock times out after 24 * 60 * 60 * 1000 = 86,400,000 ms, even if releaseWakeLock is
        // never called. onPause releases it and onResume takes it again.
        acquireWakeLock(this)

        // -------- Apps --------
        webEngine?.initApp(defaultHost)

        webEngine?.let {
            timer = NetworkTimer(this, it)
            timer?.startNetworkCheckTimer()
        }

        // -------- Billing --------
        webEngine?.let {
            billingManager = BillingManager(this, it)
            amazonBillingManager = AmazonBillingManager(this, it)
        }

        // apply pending deep link
        pendingContentId?.let { loadContent(it) }
        pendingContentId = null

        // Opened only after everything above is wired; onDestroy closes it first.
        playerBridgeGate.open()
    }

    fun acquireWakeLock(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // FULL_WAKE_LOCK keeps the screen and CPU on; each call replaces the wakeLock reference
        // with a new lock.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyApp::MyWakeLockTag")
        wakeLock?.acquire(24 * 60 * 60 * 1000L)
    }

    fun releaseWakeLock() {
        // The isHeld check skips locks that already timed out or were released, since releasing an
        // unheld lock throws.
        wakeLock?.takeIf { it.isHeld }?.release()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // A plain return from the background reloads the start page, while a return caused by a
        // deep link keeps the content it loaded.
        if (reload && !deepLinked) webEngine?.initApp(defaultHost)
        deepLinked = false
        // A null wakeLock gives null rather than false here, so no lock is taken in that case.
        if (wakeLock?.isHeld == false) acquireWakeLock(this)
        webEngine?.let {
            // A fresh timer on each resume; onPause stops whichever timer the field points to.
            timer = NetworkTimer(this, it)
            timer?.startNetworkCheckTimer()
        }
    }

    override fun onPause() {
        // The guard covers an init that stopped before multiviewManager was assigned.
        if (::multiviewManager.isInitialized) multiviewManager.destroyAll()
        player?.pause()
        timer?.stopNetworkCheckTimer()
        releaseWakeLock()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Exit on background only when strict exit is enabled, and never during
        // configuration changes or while in picture-in-picture mode.
        if (strictBackgroundExitEnabled()
            && !isChangingConfigurations
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInPictureInPictureMode)
        ) {
            finishAndRemoveTask()
        }
    }

    override fun onBackPressed() {
        // super is not called, so the system's default back handling never runs and the web engine
        // alone decides.
        webEngine?.backPressed()
    }

    override fun onDestroy() {
        // The gate is closed and both JavaScript interfaces are removed before the player and
        // WebView are torn down.
        playerBridgeGate.close()
        myWebView?.removeJavascriptInterface("Android")
        myWebView?.removeJavascriptInterface("AndroidIAP")

        if (::multiviewManager.isInitialized) multiviewManager.destroyAll()
        player?.destroy()
        timer?.stopNetworkCheckTimer()

        myWebView?.stopLoading()
        myWebView?.loadUrl("about:blank")
        myWebView?.destroy()
        myWebView = null
        // Clears the static WebView reference on WebEngine's companion so it does not outlive this
        // activity.
        WebEngine.webView = null

        billingManager?.release()
        amazonBillingManager = null

        releaseWakeLock()
        super.onDestroy()
    }

    /**
     * Created with the activity instance, so it exists before init opens it.
     */
    val playerBridgeGate = PlayerBridgeGate()

}
