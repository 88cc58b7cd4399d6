/*
 * Turns off the custom duration on target's player, skipped when owner's bridge gate is closed or
 * owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class DisableCustomDurationRunnable (private val owner: WebAppInterface, private val target: WebAppInterface) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        target.player.disableCustomDuration()
    }
}
