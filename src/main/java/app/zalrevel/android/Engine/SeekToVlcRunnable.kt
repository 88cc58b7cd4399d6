/*
 * When run, passes the fractional position newPos to target's player, unless owner's bridgeGate is
 * closed or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class SeekToVlcRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val newPos: Float
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.setVlcFractionalPosition(newPos)
        }
    }
}
