package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetVideoResolutionRunnable (private val inlineHost: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val webAppInterface: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
            // La resolución se lee desde el player (getVideoResolution).
            holder[0] = webAppInterface.player.videoResolution
        } finally {
            // Must stay in finally, or a throw from videoResolution would leave the waiting thread
            // stuck in await.
            latch.countDown()
        }
    }
}
