/*
 * Destroys the multiview slot given by slot on target's manager while owner's gate is open and
 * owner's activity is not destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewDestroySlotRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val slot: Int
) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        target.multiviewManager.destroySlot(slot)
    }
}
