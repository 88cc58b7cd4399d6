/*
 * When run, applies the captured ratio string to target's player, unless owner's bridgeGate is
 * closed or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class SetAspectRatioRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val ratio: String
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.setAspectRatio(ratio)
        }
    }
}
