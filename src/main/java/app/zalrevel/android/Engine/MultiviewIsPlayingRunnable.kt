/*
 * Puts isPlayingSlot for the given slot from target's multiview manager into holder[0]; countDown
 * runs in finally, releasing waiters even if the guard skips the read.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class MultiviewIsPlayingRunnable(
    private val owner: WebAppInterface,
    private val holder: MutableList<Any?>,
    private val latch: CountDownLatch,
    private val target: WebAppInterface,
    private val slot: Int
) : Runnable {
    override fun run() {
        try {
            if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
            holder[0] = target.multiviewManager.isPlayingSlot(slot)
        } finally {
            latch.countDown()
        }
    }
}
