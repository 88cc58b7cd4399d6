/*
 * When run, starts target's player, but only while owner's bridgeGate is open and owner's activity
 * is alive.
 */
package app.zalrevel.android.Engine

class PlayRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.play()
        }
    }
}
