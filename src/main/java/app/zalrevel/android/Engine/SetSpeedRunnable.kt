/*
 * When run, sets target's player speed to the captured Long, unless owner's bridgeGate is closed
 * or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class SetSpeedRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val speed: Long
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.setSpeed(speed)
        }
    }
}
