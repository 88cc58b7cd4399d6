package app.zalrevel.android.Engine

class MultiviewInitSlotRunnable (private val inlineHost: WebAppInterface, private val webAppInterface: WebAppInterface, private val slot: Int, private val url: String) : Runnable {
    override fun run() {
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        // Starts the slot at position 0. The AtTime variant takes an offset.
        webAppInterface.multiviewManager.initSlot(slot, url, 0)
    }
}
