package app.zalrevel.android.Engine

class EnableCustomDurationRunnable (private val inlineHost: WebAppInterface, private val webAppInterface: WebAppInterface, private val duration: Long) : Runnable {
    override fun run() {
        // duration is passed through unchecked, and nothing runs when the guard fails.
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        webAppInterface.player.enableCustomDuration(duration)
    }
}
