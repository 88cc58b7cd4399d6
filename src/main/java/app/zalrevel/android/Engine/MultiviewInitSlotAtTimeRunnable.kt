/*
 * Initializes the multiview slot with url starting at ms on target's manager, unless owner's
 * bridge gate is closed or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewInitSlotAtTimeRunnable (private val owner: WebAppInterface, private val target: WebAppInterface, private val slot: Int, private val url: String, private val ms: Long) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        target.multiviewManager.initSlot(slot, url, ms)
    }
}
