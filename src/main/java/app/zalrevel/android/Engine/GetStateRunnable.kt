package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetStateRunnable (private val inlineHost: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val webAppInterface: WebAppInterface) : Runnable {
    override fun run() {
        try {
            if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
            // holder needs at least one element; an empty list throws here, though the latch is
            // still released.
            holder[0] = webAppInterface.player.state
        } finally {
            latch.countDown()
        }
    }
}
