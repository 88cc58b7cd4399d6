/*
 * When run, sets one multiview slot's volume on target's multiviewManager, unless owner's
 * bridgeGate is closed or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewSetVolumeRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val slot: Int,
    private val volume: Float
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.multiviewManager.setVolumeSlot(slot, volume)
        }
    }
}
