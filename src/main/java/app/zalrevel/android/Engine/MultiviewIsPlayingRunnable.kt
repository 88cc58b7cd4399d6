package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class MultiviewIsPlayingRunnable(
    private val inlineHost: WebAppInterface,
    private val holder: MutableList<Any?>,
    private val latch: CountDownLatch,
    private val webAppInterface: WebAppInterface,
    private val slot: Int
) : Runnable {
    override fun run() {
        try {
            if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
            // Written only if the guard passes, and the finally below releases the waiter either
            // way.
            holder[0] = webAppInterface.multiviewManager.isPlayingSlot(slot)
        } finally {
            latch.countDown()
        }
    }
}
