/*
 * Passes the stored duration to enableCustomDuration on target's player, unless owner's bridge
 * gate is closed or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class EnableCustomDurationRunnable (private val owner: WebAppInterface, private val target: WebAppInterface, private val duration: Long) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        target.player.enableCustomDuration(duration)
    }
}
