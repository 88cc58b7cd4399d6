/*
 * Writes target player's duration into holder[0] when owner's bridge gate is open and owner's
 * activity is not destroyed; countDown sits in finally, so the latch is released on every path.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetVideoDurationRunnable (private val owner: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
            // Duración total del stream cargado en el player.
            holder[0] = target.player.duration
        } finally {
            latch.countDown()
        }
    }
}
