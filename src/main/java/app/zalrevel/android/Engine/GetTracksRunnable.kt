package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetTracksRunnable (private val inlineHost: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val webAppInterface: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
            // Snapshot de tracks del player.
            holder[0] = webAppInterface.player.tracks
        } finally {
            // Released in finally, so the caller's await returns even when the bridge gate is
            // closed.
            latch.countDown()
        }
    }
}
