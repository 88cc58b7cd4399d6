package app.zalrevel.android.Engine

class MultiviewInitSlotAtTimeRunnable (private val inlineHost: WebAppInterface, private val webAppInterface: WebAppInterface, private val slot: Int, private val url: String, private val ms: Long) : Runnable {
    override fun run() {
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        // ms is passed through unvalidated as the slot's start position.
        webAppInterface.multiviewManager.initSlot(slot, url, ms)
    }
}
