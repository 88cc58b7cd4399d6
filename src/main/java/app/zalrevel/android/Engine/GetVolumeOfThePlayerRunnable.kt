/*
 * Stores target player's volume in holder[0]; when the owner guard fails, holder[0] is left as is,
 * but the latch still counts down in finally.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetVolumeOfThePlayerRunnable (private val owner: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
            holder[0] = target.player.volume
        } finally {
            latch.countDown()
        }
    }
}
