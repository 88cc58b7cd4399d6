package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

// Duración total del stream cargado en la celda del slot; el latch se libera siempre.
class MultiviewGetDurationRunnable(
    private val owner: WebAppInterface,
    private val holder: MutableList<Any?>,
    private val latch: CountDownLatch,
    private val target: WebAppInterface,
    private val slot: Int
) : Runnable {
    override fun run() {
        try {
            // On early return holder[0] is left untouched, so the caller must treat it as possibly
            // stale or unset.
            if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
            holder[0] = target.multiviewManager.getDurationSlot(slot)
        } finally {
            latch.countDown()
        }
    }
}
