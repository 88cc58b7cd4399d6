/*
 * Destroys target's player only if owner's bridge gate is open and owner's activity is not
 * destroyed.
 */
package app.zalrevel.android.Engine

class DestroyPlayerRunnable (private val owner: WebAppInterface, private val target: WebAppInterface) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        target.player.destroy()
    }
}
