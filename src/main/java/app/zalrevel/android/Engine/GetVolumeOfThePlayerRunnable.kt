package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetVolumeOfThePlayerRunnable (private val inlineHost: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val webAppInterface: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
            // Only written when the guard passes, so callers cannot assume holder[0] holds a fresh
            // value.
            holder[0] = webAppInterface.player.volume
        } finally {
            latch.countDown()
        }
    }
}
