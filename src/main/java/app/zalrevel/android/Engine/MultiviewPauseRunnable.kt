/*
 * Pauses the given multiview slot on target's manager while owner's bridge gate is open and
 * owner's activity is not destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewPauseRunnable (private val owner: WebAppInterface, private val target: WebAppInterface, private val slot: Int) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        target.multiviewManager.pauseSlot(slot)
    }
}
