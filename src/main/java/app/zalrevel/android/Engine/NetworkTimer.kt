package app.zalrevel.android.Engine

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import app.zalrevel.android.MainActivity

/**
 * Checks connectivity every [INTERVAL_MS]. When the network is lost the page is replaced by the
 * network-error page; when it comes back the app is loaded again.
 */
class NetworkTimer(private val activity: MainActivity, private val engine: WebEngine) {

    private val handler = Handler(Looper.getMainLooper())
    private var offline = false

    private val check = object : Runnable {
        override fun run() {
            val connected = isConnected()
            if (!connected && !offline) {
                offline = true
                engine.showNetworkError()
            } else if (connected && offline) {
                offline = false
                engine.reloadApp()
            }
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    /** One check runs at a time: starting this timer stops the one started before. */
    fun startNetworkCheckTimer() {
        running?.stopNetworkCheckTimer()
        running = this
        handler.postDelayed(check, INTERVAL_MS)
    }

    fun stopNetworkCheckTimer() {
        handler.removeCallbacks(check)
    }

    private fun isConnected(): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }

    companion object {
        private const val INTERVAL_MS = 3000L
        private var running: NetworkTimer? = null
    }
}
