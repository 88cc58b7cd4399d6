/*
 * Stores target player's getSelectedTrack result for the given type in holder[0]; the latch is
 * counted down in finally, even if the guard returns early or the call throws.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetSelectedTrackRunnable (private val owner: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface, private val type: String) : Runnable {
    override fun run() {
        try {
            if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
            holder[0] = target.player.getSelectedTrack(type)
        } finally {
            latch.countDown()
        }
    }
}
