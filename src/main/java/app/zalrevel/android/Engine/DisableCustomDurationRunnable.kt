package app.zalrevel.android.Engine

class DisableCustomDurationRunnable (private val inlineHost: WebAppInterface, private val webAppInterface: WebAppInterface) : Runnable {
    override fun run() {
        // When the guard fails, the call is dropped here rather than queued or retried.
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        webAppInterface.player.disableCustomDuration()
    }
}
