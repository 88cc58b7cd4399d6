/*
 * When run, plays one multiview slot on target's multiviewManager, but only if owner's bridgeGate
 * is open and owner's activity isn't destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewPlayRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val slot: Int
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.multiviewManager.playSlot(slot)
        }
    }
}
