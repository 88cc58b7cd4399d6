/*
 * Puts target player's tracks into holder[0] for a caller waiting on the latch, which counts down
 * in finally even when the owner guard returns early.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetTracksRunnable (private val owner: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
            // Snapshot de tracks del player.
            holder[0] = target.player.tracks
        } finally {
            latch.countDown()
        }
    }
}
