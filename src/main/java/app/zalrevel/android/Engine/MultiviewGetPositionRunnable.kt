/*
 * Reads the position of the given slot from target's multiview manager into holder[0]; the latch
 * counts down in finally, even when the owner guard returns early.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class MultiviewGetPositionRunnable(
    private val owner: WebAppInterface,
    private val holder: MutableList<Any?>,
    private val latch: CountDownLatch,
    private val target: WebAppInterface,
    private val slot: Int
) : Runnable {
    override fun run() {
        try {
            if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
            holder[0] = target.multiviewManager.getPositionSlot(slot)
        } finally {
            latch.countDown()
        }
    }
}
