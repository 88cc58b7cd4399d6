/*
 * Reads target player's position into holder[0]; the finally block counts down the latch on every
 * exit, so an early guard return releases waiters with holder[0] unchanged.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetCurrentTimeRunnable (private val owner: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
            // Posición actual de reproducción del player.
            holder[0] = target.player.position
        } finally {
            latch.countDown()
        }
    }
}
