/*
 * Copies target player's state into holder[0], skipping it when owner's gate is closed or owner's
 * activity is destroyed; the latch counts down either way.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetStateRunnable (private val owner: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
            holder[0] = target.player.state
        } finally {
            latch.countDown()
        }
    }
}
