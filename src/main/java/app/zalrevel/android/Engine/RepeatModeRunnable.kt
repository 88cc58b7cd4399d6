/*
 * When run, hands the captured mode string to target's player, unless owner's bridgeGate is closed
 * or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class RepeatModeRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val mode: String
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.setRepeatMode(mode)
        }
    }
}
