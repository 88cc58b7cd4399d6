/*
 * When run, sets target's player volume to the captured Float, unless owner's bridgeGate is closed
 * or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class SetVolumeOfThePlayerRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val volume: Float
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.setVolume(volume)
        }
    }
}
