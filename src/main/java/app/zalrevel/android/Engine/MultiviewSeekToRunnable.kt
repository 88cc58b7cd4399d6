/*
 * When run, seeks one multiview slot to ms on target's multiviewManager; it is skipped if owner's
 * bridgeGate is closed or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewSeekToRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val slot: Int,
    private val ms: Long
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.multiviewManager.seekSlot(slot, ms)
        }
    }
}
