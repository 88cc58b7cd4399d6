package app.zalrevel.android.Engine

class MultiviewDestroySlotRunnable(
    private val inlineHost: WebAppInterface,
    private val webAppInterface: WebAppInterface,
    private val slot: Int
) : Runnable {
    override fun run() {
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        // slot is not range-checked here before it reaches destroySlot.
        webAppInterface.multiviewManager.destroySlot(slot)
    }
}
