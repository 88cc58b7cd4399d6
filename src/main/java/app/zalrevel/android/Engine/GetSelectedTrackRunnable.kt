package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetSelectedTrackRunnable (private val inlineHost: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val webAppInterface: WebAppInterface, private val type: String) : Runnable {
    override fun run() {
        try {
            if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
            // type goes to getSelectedTrack as is. If the guard fails, holder[0] keeps whatever
            // the caller put there.
            holder[0] = webAppInterface.player.getSelectedTrack(type)
        } finally {
            latch.countDown()
        }
    }
}
