/*
 * Disables the text track on target's player, doing nothing if owner's bridge gate is closed or
 * owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class DisableTextTrackRunnable (private val owner: WebAppInterface, private val target: WebAppInterface) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        target.player.disableTextTrack()
    }
}
