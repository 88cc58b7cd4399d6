package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class IsPlayingRunnable (private val inlineHost: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val webAppInterface: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
            // El playing se lee desde el player (isPlaying).
            holder[0] = webAppInterface.player.isPlaying()
        } finally {
            // Also counted down on the early return, so the caller gets an unset holder rather
            // than hanging.
            latch.countDown()
        }
    }
}
