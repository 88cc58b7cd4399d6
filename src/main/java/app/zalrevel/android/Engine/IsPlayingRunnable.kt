/*
 * Stores the result of isPlaying() on target's player in holder[0]; the latch counts down in
 * finally, so a waiting caller is released even when the owner guard skips the read.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class IsPlayingRunnable (private val owner: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
            // El playing se lee desde el player (isPlaying).
            holder[0] = target.player.isPlaying()
        } finally {
            latch.countDown()
        }
    }
}
