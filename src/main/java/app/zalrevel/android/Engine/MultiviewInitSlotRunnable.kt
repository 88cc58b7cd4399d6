/*
 * Initializes the multiview slot with url from position 0, skipped when owner's bridge gate is
 * closed or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewInitSlotRunnable (private val owner: WebAppInterface, private val target: WebAppInterface, private val slot: Int, private val url: String) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        target.multiviewManager.initSlot(slot, url, 0)
    }
}
