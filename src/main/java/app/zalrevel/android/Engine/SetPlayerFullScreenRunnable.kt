/*
 * When run, switches target's player to full screen, unless owner's bridgeGate is closed or
 * owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class SetPlayerFullScreenRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.setFullScreen()
        }
    }
}
