/*
 * Reads target player's videoResolution into holder[0], guarded by owner's bridge gate and owner's
 * activity state.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetVideoResolutionRunnable (private val owner: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
            // La resolución se lee desde el player (getVideoResolution).
            holder[0] = target.player.videoResolution
        } finally {
            // Counted down in finally so a waiter is released even when the guard returns early,
            // leaving holder[0] as it was.
            latch.countDown()
        }
    }
}
