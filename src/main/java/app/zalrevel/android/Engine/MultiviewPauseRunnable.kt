package app.zalrevel.android.Engine

class MultiviewPauseRunnable (private val inlineHost: WebAppInterface, private val webAppInterface: WebAppInterface, private val slot: Int) : Runnable {
    override fun run() {
        // A rejected pause is dropped, not retried or queued.
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        webAppInterface.multiviewManager.pauseSlot(slot)
    }
}
